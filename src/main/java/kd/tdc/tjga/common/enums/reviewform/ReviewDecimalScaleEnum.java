/*
 * Maps the decimal-scale dropdown codes 10, 20 and 30 to the decimal place counts "0", "1" and
 * "2", with a lookup from code to count.
 */
package kd.tdc.tjga.common.enums.reviewform;

/**
 * 评议形式录入得分的小数位数：值为下拉项编码，名称为小数位数
 */
public enum ReviewDecimalScaleEnum {
    /** 0位小数 */
    SCALE_0("10", "0"),
    /** 1位小数 */
    SCALE_1("20", "1"),
    /** 2位小数 */
    SCALE_2("30", "2");

    private final String value;

    private final String name;

    ReviewDecimalScaleEnum(String value, String name) {
        this.value = value;
        this.name = name;
    }

    public String getValue() {
        return value;
    }

    /**
     * 按下拉项编码取小数位数（"0"/"1"/"2"）；编码不存在时返回空串
     */
    public static String getNameByValue(String value) {
        // Scans the three constants, e.g. "20" gives "1". Null or unknown codes give "", and
        // Integer.parseInt on that result would throw NumberFormatException.
        for (ReviewDecimalScaleEnum scale : values()) {
            if (scale.value.equals(value)) {
                return scale.name;
            }
        }
        return "";
    }
}
