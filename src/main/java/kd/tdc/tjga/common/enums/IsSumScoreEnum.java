/*
 * Maps whether a total score is computed to codes 10 (yes) and 20 (no).
 */
package kd.tdc.tjga.common.enums;

/**
 * 是否计算总分
 */
public enum IsSumScoreEnum {
    /** 计算总分 */
    SUM_SCORE_YES("10"),
    /** 不计算总分（评议形式不评分时） */
    SUM_SCORE_EMPTY("20");

    private final String value;

    IsSumScoreEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
