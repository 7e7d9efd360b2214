/*
 * Maps three budget source kinds to string codes equal to their own constant names.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 预算来源类型
 */
public enum BudgetSourceTypeEnum {
    IN("IN"),
    OUT("OUT"),
    TOTAL("TOTAL");

    private final String value;

    BudgetSourceTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
