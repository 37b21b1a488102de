/*
 * Pairs each isscore code with the label control that explains that kind of review form, and can
 * look the label up by code.
 */
package kd.tdc.tjga.common.enums.reviewform;

/**
 * 评议形式是否评分：值为isscore的编码，标签为该类评议形式的说明标签控件
 */
public enum ReviewFormIsScoreEnum {
    /** 不评分 */
    NO_SCORE("0", "labelnoscore"),
    /** 评分 */
    SCORE("1", "labelscore");

    private final String value;

    private final String label;

    ReviewFormIsScoreEnum(String value, String label) {
        this.value = value;
        this.label = label;
    }

    public String getValue() {
        return value;
    }

    public String getLabel() {
        return label;
    }

    /**
     * 按是否评分的编码取说明标签控件；编码不存在时返回空串
     */
    public static String getLabelByValue(String value) {
        // The stored value is the receiver, so null gives "" rather than throwing; e.g. "1" gives
        // "labelscore".
        for (ReviewFormIsScoreEnum isScore : values()) {
            if (isScore.value.equals(value)) {
                return isScore.label;
            }
        }
        return "";
    }
}
