/*
 * Ties each review-form assessment type code to its display name, its score or no-score class, and
 * the panel and entry controls that edit it. Every lookup by type code goes through the private
 * linear search getByReviewType, which returns null for unknown or null codes. The public wrappers
 * turn that null into "" for strings or null for the score class. getReviewTypeByIsScore works the
 * other way, from a score flag to the types allowed under it.
 */
package kd.tdc.tjga.common.enums.reviewform;

import java.util.ArrayList;
import java.util.List;

/**
 * 评议形式的评估类型：类型编码、名称、是否评分、编辑面板与编辑分录
 */
public enum ReviewFormTypeEnum {
    /** 选项 */
    OPTION("10", "选项", ReviewFormIsScoreEnum.NO_SCORE, "flexoption", "entryoption"),
    /** 录入得分 */
    SCORE("20", "录入得分", ReviewFormIsScoreEnum.SCORE, "flexscore", "entryscore"),
    /** 星级选项 */
    STAR_OPTION("30", "星级选项", ReviewFormIsScoreEnum.NO_SCORE, "flexstaroption", "entrystaroption"),
    /** 星级评分 */
    STAR_SCORE("40", "星级评分", ReviewFormIsScoreEnum.SCORE, "flexstarscore", "entrystarscore");

    private final String reviewType;

    private final String name;

    private final ReviewFormIsScoreEnum isScore;

    private final String entityFlex;

    private final String entryEntity;

    ReviewFormTypeEnum(String reviewType, String name, ReviewFormIsScoreEnum isScore, String entityFlex,
            String entryEntity) {
        this.reviewType = reviewType;
        this.name = name;
        this.isScore = isScore;
        this.entityFlex = entityFlex;
        this.entryEntity = entryEntity;
    }

    public String getReviewType() {
        return reviewType;
    }

    public String getName() {
        return name;
    }

    /**
     * 按类型编码取名称，用于提示；编码不存在时返回空串
     */
    public static String getLabelByReviewType(String reviewType) {
        ReviewFormTypeEnum type = getByReviewType(reviewType);
        return type == null ? "" : type.name;
    }

    /**
     * 是否评分下可选的评估类型
     */
    public static List<ReviewFormTypeEnum> getReviewTypeByIsScore(String isScore) {
        // A fresh list sized to the constant count is built on each call, so callers may change it
        // freely.
        List<ReviewFormTypeEnum> types = new ArrayList<>(values().length);
        for (ReviewFormTypeEnum type : values()) {
            // Example: "1" yields SCORE and STAR_SCORE in declaration order, "0" yields OPTION and
            // STAR_OPTION, and any other value, null included, yields an empty list.
            if (type.isScore.getValue().equals(isScore)) {
                types.add(type);
            }
        }
        return types;
    }

    /**
     * 评估类型是否评分；编码不存在时返回null
     */
    public static ReviewFormIsScoreEnum getIsScoreByReviewType(String reviewType) {
        ReviewFormTypeEnum type = getByReviewType(reviewType);
        // Returns null, not a default, for unknown codes, so an unchecked dereference throws
        // NullPointerException.
        return type == null ? null : type.isScore;
    }

    /**
     * 评估类型的编辑面板；编码不存在时返回空串
     */
    public static String getEntityFlexByReviewType(String reviewType) {
        ReviewFormTypeEnum type = getByReviewType(reviewType);
        return type == null ? "" : type.entityFlex;
    }

    /**
     * 评估类型的编辑分录；编码不存在时返回空串
     */
    public static String getEntryEntity(String reviewType) {
        ReviewFormTypeEnum type = getByReviewType(reviewType);
        return type == null ? "" : type.entryEntity;
    }

    private static ReviewFormTypeEnum getByReviewType(String reviewType) {
        for (ReviewFormTypeEnum type : values()) {
            // reviewType is never null on a constant, so a null argument matches nothing and ends
            // in null.
            if (type.reviewType.equals(reviewType)) {
                return type;
            }
        }
        return null;
    }
}
