/*
 * Holds one plan type whose stored code is deptplan, read through getValue.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 计划类型
 */
public enum PlanTypeEnum {
    DEPTFENJIEPLAN("deptplan");

    private final String value;

    PlanTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
