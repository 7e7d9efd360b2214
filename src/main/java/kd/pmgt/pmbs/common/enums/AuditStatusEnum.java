/*
 * Holds the single code C for an audited status, read through getValue.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 审核状态
 */
public enum AuditStatusEnum {
    AUDITED("C");

    private final String value;

    AuditStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
