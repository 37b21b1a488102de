/*
 * Lists plan statuses with single-digit stored codes, from 0 for a saved draft to 3 for
 * terminated.
 */
package kd.tdc.tjga.common.enums;

/**
 * 评定计划状态
 */
public enum AssessPlanStatusEnum {
    /** 暂存 */
    SAVE("0"),
    /** 评定中 */
    ASSESSING("1"),
    /** 已完成 */
    COMPLETED("2"),
    /** 已终止 */
    BREAKUP("3");

    private final String value;

    AssessPlanStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
