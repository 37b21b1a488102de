/*
 * Maps review statuses to codes 10, 20 and 30, matching DeciderStatusEnum's codes.
 */
package kd.tdc.tjga.common.enums;

/**
 * 评审评议状态
 */
public enum ExamStatusEnum {
    /** 待评议 */
    WAIT_EXAM("10"),
    /** 已评议 */
    ALREADY_EXAM("20"),
    /** 已终止 */
    ALREADY_TERMINATE("30");

    private final String value;

    ExamStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
