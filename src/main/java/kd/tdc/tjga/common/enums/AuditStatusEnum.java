/*
 * Maps bill approval statuses to their one-letter billstatus codes A to G and can look a status up
 * by its code.
 */
package kd.tdc.tjga.common.enums;

/**
 * 单据审批状态（billstatus）
 */
public enum AuditStatusEnum {
    /** 暂存 */
    STATUS_SAVE("A"),
    /** 已提交 */
    STATUS_SUBMIT("B"),
    /** 审批通过 */
    STATUS_AUDITPASS("C"),
    /** 退回至提交人 */
    STATUS_REJECTTOSUBMIT("D"),
    /** 审批不通过 */
    STATUS_AUDITNOTPASS("E"),
    /** 作废 */
    STATUS_DISCARD("F"),
    /** 审批中 */
    STATUS_AUDITING("G");

    private final String code;

    AuditStatusEnum(String code) {
        this.code = code;
    }

    public String getCode() {
        return code;
    }

    /**
     * 按状态编码取审批状态；编码不存在时返回null
     */
    public static AuditStatusEnum getAuditStatusEnumByCode(String code) {
        // Scans the seven constants in order. Because the call is status.code.equals(code), a null
        // or unknown code matches nothing and yields null instead of throwing; e.g. "C" gives
        // STATUS_AUDITPASS.
        for (AuditStatusEnum status : values()) {
            if (status.code.equals(code)) {
                return status;
            }
        }
        return null;
    }
}
