/*
 * Maps the reasons behind the system's promotion advice to codes 10 to 60. Grade-highest and
 * level-highest sit at 10 and 60, not next to each other.
 */
package kd.tdc.tjga.common.enums;

/**
 * 系统建议原因
 */
public enum SysAdviceReasonEnum {
    /** 职等已最高 */
    GRADE_HIGHTEST("10"),
    /** 无晋升条件 */
    NO_CONDITION("20"),
    /** 满足常规通道晋升条件 */
    PASS_COMMON("30"),
    /** 满足绿色通道晋升条件 */
    PASS_GREEN("40"),
    /** 不满足晋升条件 */
    NO_PASS("50"),
    /** 职级已最高 */
    LEVEL_HIGHTEST("60");

    private final String value;

    SysAdviceReasonEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
