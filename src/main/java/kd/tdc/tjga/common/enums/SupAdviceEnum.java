/*
 * Maps nominator promotion advice to codes; 20 and 30 match SysProAdviceEnum's keep-grade and
 * keep-level codes.
 */
package kd.tdc.tjga.common.enums;

/**
 * 提名人晋升建议，保持职等/职级与系统建议同码
 */
public enum SupAdviceEnum {
    /** 晋升 */
    APPLY_TYPE_UP("10"),
    /** 保持职等 */
    APPLY_TYPE_KEEP_GRADE("20"),
    /** 保持职级 */
    APPLY_TYPE_KEEP_LEVEL("30");

    private final String value;

    SupAdviceEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
