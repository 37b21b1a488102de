/*
 * Links each star-based assessment type to its description field, edit entry and rating-control
 * key prefix. It can look a constant up by type code or by description field, and returns null
 * when nothing matches.
 */
package kd.tdc.tjga.common.enums.reviewform;

/**
 * 星级类评估类型的编辑实体：描述字段、分录与星级控件前缀
 */
public enum ReviewStarEntityEnum {
    /** 星级选项 */
    STAR_OPTION(ReviewFormTypeEnum.STAR_OPTION, "staroptiontag", "entrystaroption", "ratebutton"),
    /** 星级评分 */
    STAR_SCORE(ReviewFormTypeEnum.STAR_SCORE, "starscoretag", "entrystarscore", "rateapscore");

    private final ReviewFormTypeEnum formType;

    private final String operationKey;

    /**
     * Holds the same entry key as the matching ReviewFormTypeEnum constant.
     */
    private final String entryEntity;

    private final String rateApPrefix;

    ReviewStarEntityEnum(ReviewFormTypeEnum formType, String operationKey, String entryEntity, String rateApPrefix) {
        this.formType = formType;
        this.operationKey = operationKey;
        this.entryEntity = entryEntity;
        this.rateApPrefix = rateApPrefix;
    }

    /**
     * 星级描述字段，如staroptiontag
     */
    public String getOperationKey() {
        return operationKey;
    }

    public String getEntryEntity() {
        return entryEntity;
    }

    /**
     * 星级控件前缀，后接星数，如ratebutton5
     */
    public String getRateApPrefix() {
        return rateApPrefix;
    }

    /**
     * 按评估类型编码取星级实体；非星级类型返回null
     */
    public static ReviewStarEntityEnum getEnumByFormType(String reviewType) {
        // Only two constants exist, so codes 10 and 20, unknown codes and null all return null.
        // The comparison calls equals on the constant's code, so a null argument cannot throw.
        for (ReviewStarEntityEnum starEntity : values()) {
            if (starEntity.formType.getReviewType().equals(reviewType)) {
                return starEntity;
            }
        }
        return null;
    }

    /**
     * 按星级描述字段取星级实体；不存在时返回null
     */
    public static ReviewStarEntityEnum getEnumByOperationKey(String operationKey) {
        for (ReviewStarEntityEnum starEntity : values()) {
            // operationKey is the receiver, so a null argument yields null rather than throwing.
            if (starEntity.operationKey.equals(operationKey)) {
                return starEntity;
            }
        }
        return null;
    }
}
