/*
 * Maps system promotion advice to codes 20, 30 and 40. It has no promotion constant, unlike
 * SupAdviceEnum's 10.
 */
package kd.tdc.tjga.common.enums;

/**
 * 系统晋升建议，保持职等/职级与提名人晋升建议同码
 */
public enum SysProAdviceEnum {
    /** 保持职等 */
    APPLY_TYPE_KEEP_GRADE("20"),
    /** 保持职级 */
    APPLY_TYPE_KEEP_LEVEL("30"),
    /** 其他 */
    APPLY_TYPE_OTHER("40");

    private final String value;

    SysProAdviceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
