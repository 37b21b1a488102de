/*
 * Maps review arrangement statuses to codes 10 to 50 in declaration order; the code is read
 * through getStatus.
 */
package kd.tdc.tjga.common.enums.examarrange;

/**
 * 评审安排状态
 */
public enum ExamArrangeStatusEnum {
    /** 待安排 */
    NOT_ARRANGED("10"),
    /** 未开始 */
    NOT_START("20"),
    /** 已安排 */
    ARRANGED("30"),
    /** 已完成 */
    COMPLETED("40"),
    /** 已终止 */
    TERMINATED("50");

    private final String value;

    ExamArrangeStatusEnum(String value) {
        this.value = value;
    }

    public String getStatus() {
        return value;
    }
}
