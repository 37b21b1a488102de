/*
 * Holds the keys of review-form controls that start hidden: the per-type panels, the scoring
 * labels, the preview label and score columns.
 */
package kd.tdc.tjga.common.constants;

/**
 * 评议形式常量
 */
public final class ReviewFormConstants {

    /**
     * 初始不可见的控件：各评估类型的编辑面板、是否评分的说明标签、预览标签、1位与2位小数的分值列
     */
    public static final String[] INIT_VISIBLE_FALSE = {"flexoption", "flexscore", "flexstaroption", "flexstarscore",
            "labelscore", "labelnoscore", "labelpreview", "low1", "high1", "low2", "high2"};

    private ReviewFormConstants() {
    }
}
