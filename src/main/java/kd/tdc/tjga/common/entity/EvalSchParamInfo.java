/*
 * Mutable bean holding one grade's evaluation scheme settings: review form, total-score flag,
 * judgement method, current grade id and weight switch.
 */
package kd.tdc.tjga.common.entity;

/**
 * 职级标准某职等/职级的评价方案：评议形式、是否计算总分、等级判定方式、是否启用权重
 */
public class EvalSchParamInfo {

    private Long reviewFormvId;

    /**
     * Stored as code text exactly as given; null until set.
     */
    private String isSumScore;

    private String judgeEvalWay;

    private Long currGradeId;

    /**
     * A primitive that defaults to false until setWeightOn is called.
     */
    private boolean weightOn;

    public Long getReviewFormvId() {
        return reviewFormvId;
    }

    public void setReviewFormvId(Long reviewFormvId) {
        this.reviewFormvId = reviewFormvId;
    }

    public String getIsSumScore() {
        return isSumScore;
    }

    public void setIsSumScore(String isSumScore) {
        this.isSumScore = isSumScore;
    }

    public String getJudgeEvalWay() {
        return judgeEvalWay;
    }

    public void setJudgeEvalWay(String judgeEvalWay) {
        this.judgeEvalWay = judgeEvalWay;
    }

    public Long getCurrGradeId() {
        return currGradeId;
    }

    public void setCurrGradeId(Long currGradeId) {
        this.currGradeId = currGradeId;
    }

    public void setWeightOn(boolean weightOn) {
        this.weightOn = weightOn;
    }
}
