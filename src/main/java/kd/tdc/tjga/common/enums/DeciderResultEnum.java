/*
 * Maps inspection decision results to stored codes: 10 for pass, 20 for fail.
 */
package kd.tdc.tjga.common.enums;

/**
 * 考察决议结果
 */
public enum DeciderResultEnum {
    /** 通过 */
    PASS("10"),
    /** 不通过 */
    NOPASS("20");

    private final String value;

    DeciderResultEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
