/*
 * Codes for how a score band's bounds apply: 10 admits the low bound only and 20 admits both. For
 * a band from 60 to 80, code 10 admits 60 but not 80.
 */
package kd.tdc.tjga.common.enums.reviewform;

/**
 * 录入得分分段的区间表达式
 */
public enum ReviewScoreExpEnum {
    /** 左闭右开：最低分 ≤ 得分 < 最高分 */
    CLOSED_INTERVAL_OPEN("10"),
    /** 左闭右闭：最低分 ≤ 得分 ≤ 最高分，用于最后一段 */
    CLOSED_INTERVAL_CLOSED("20");

    private final String value;

    ReviewScoreExpEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
