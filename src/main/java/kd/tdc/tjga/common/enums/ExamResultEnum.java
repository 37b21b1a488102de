/*
 * Maps review results to stored codes: 10 for pass, 20 for fail.
 */
package kd.tdc.tjga.common.enums;

/**
 * 评审评议结果
 */
public enum ExamResultEnum {
    /** 合格 */
    PASS("10"),
    /** 不合格 */
    NO_PASS("20");

    private final String value;

    ExamResultEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
