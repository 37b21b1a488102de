/*
 * Maps the assessment basis, grade or level, to its code and display name.
 */
package kd.tdc.tjga.common.enums;

/**
 * 评定依据：职等或职级
 */
public enum BasedOnEnum {
    /** 职等 */
    GRADE("20", "职等"),
    /** 职级 */
    LEVEL("10", "职级");

    private final String value;

    private final String name;

    BasedOnEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getCode() {
        return value;
    }

    /**
     * 按编码取名称（职等/职级）；编码不存在时返回空串
     */
    public static String getNameByCode(String code) {
        // Scans both constants. A null or unknown code falls through to the empty string: e.g.
        // "10" gives 职级 and "30" gives "".
        for (BasedOnEnum basedOn : values()) {
            if (basedOn.value.equals(code)) {
                return basedOn.name;
            }
        }
        return "";
    }
}
