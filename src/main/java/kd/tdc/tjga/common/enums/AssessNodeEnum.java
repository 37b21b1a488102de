/*
 * Maps each assessment node to its stored code. Codes rise by 10 in declaration order, from
 * employee application to result approval.
 */
package kd.tdc.tjga.common.enums;

/**
 * 评定申请所处的评定节点
 */
public enum AssessNodeEnum {
    /** 员工申报 */
    EMPAPPLY("10"),
    /** 资料复核 */
    DATAREVIEW("20"),
    /** 评审安排 */
    REVIEW_ARRANGE("30"),
    /** 评审评议 */
    REVIEW("40"),
    /** 结果审批 */
    RESULT_APPROVAL("50");

    private final String value;

    AssessNodeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
