/*
 * Maps the two payment directions to the lower-case codes in and out.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 收支方向
 */
public enum PayDirectionEnum {
    IN("in"),
    OUT("out");

    private final String value;

    PayDirectionEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
