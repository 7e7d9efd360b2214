/*
 * Defines one constant, ADJUST, with no stored code; callers use its name.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 团队调整单据类型
 */
public enum BillTypeEnum {
    ADJUST
}
