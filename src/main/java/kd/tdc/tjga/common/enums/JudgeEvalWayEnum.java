/*
 * Maps the reviewer's judgement method to codes: 10 for per-item plus overall, 20 for overall
 * only.
 */
package kd.tdc.tjga.common.enums;

/**
 * 等级判定方式（评审人评价方式）
 */
public enum JudgeEvalWayEnum {
    /** 按能力项评价并综合评价 */
    EVALUATION_ITEM_GENERAL("10"),
    /** 仅综合评价 */
    EVALUATION_ONLY_GENERAL("20");

    private final String value;

    JudgeEvalWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
