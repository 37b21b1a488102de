/*
 * Maps application assessment statuses to stored codes; no constant here uses 30, and terminated
 * is 40.
 */
package kd.tdc.tjga.common.enums;

/**
 * 评定申请的评定状态
 */
public enum AssessStatusEnum {
    /** 待申报 */
    WAITAPPLY("10"),
    /** 评定中 */
    PROCESSING("20"),
    /** 已终止 */
    BREAKUP("40");

    private final String value;

    AssessStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
