/*
 * Holds one team adjustment type, APPLY_IN, stored as the code 1.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 团队调整类型
 */
public enum TeamAdjustTypeEnum {
    APPLY_IN("1");

    private final String value;

    TeamAdjustTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
