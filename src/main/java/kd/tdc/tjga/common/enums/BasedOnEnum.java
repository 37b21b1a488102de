package kd.tdc.tjga.common.enums;

/**
 * 评定依据：职等或职级
 */
public enum BasedOnEnum {
    /** 职等 */
    GRADE("1"),
    /** 职级 */
    LEVEL("2");

    private final String value;

    BasedOnEnum(String value) {
        this.value = value;
    }

    public String getCode() {
        return value;
    }
}
