/*
 * Holds the code 1 for the YES answer, read through getValue.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 是否
 */
public enum DefaultEnum {
    YES("1");

    private final String value;

    DefaultEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
