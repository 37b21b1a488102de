/*
 * Maps whether result notices are resent to codes 10 (resend) and 20 (do not).
 */
package kd.tdc.tjga.common.enums;

/**
 * 结果通知是否重复发送
 */
public enum ReSendEnum {
    /** 重复发送 */
    RESEND("10"),
    /** 不重复发送 */
    NORESEND("20");

    private final String value;

    ReSendEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
