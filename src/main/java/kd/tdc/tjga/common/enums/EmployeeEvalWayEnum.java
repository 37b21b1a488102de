/*
 * Defines the one self-assessment method, evaluation by capability item only, under code 10.
 */
package kd.tdc.tjga.common.enums;

/**
 * 员工自评方式
 */
public enum EmployeeEvalWayEnum {
    /** 仅按能力项评价 */
    EVALUATION_ONLY_ITEM("10");

    private final String value;

    EmployeeEvalWayEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
