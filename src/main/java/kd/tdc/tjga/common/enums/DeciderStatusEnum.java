/*
 * Maps inspection decision statuses to codes 10, 20 and 30, the same codes ExamStatusEnum uses.
 */
package kd.tdc.tjga.common.enums;

/**
 * 考察决议状态，与评审评议状态同码
 */
public enum DeciderStatusEnum {
    /** 待考察 */
    WAIT_EXAM("10"),
    /** 已考察 */
    ALREADY_EXAM("20"),
    /** 已主动终结 */
    ALREADY_TERMINATE("30");

    private final String value;

    DeciderStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
