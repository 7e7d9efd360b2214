/*
 * Holds one supervision identification type, UNAUDIT, stored as the code 0.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 监督事项认定类型
 */
public enum SupervisionIdentTypeEnum {
    UNAUDIT("0");

    private final String value;

    SupervisionIdentTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
