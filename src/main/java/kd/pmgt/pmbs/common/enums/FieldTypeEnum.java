/*
 * Maps two field kinds to the lower-case type keys longtext and assistdata.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 字段类型
 */
public enum FieldTypeEnum {
    LONGTEXTTYPE("longtext"),
    ASSISTDATATYPE("assistdata");

    private final String value;

    FieldTypeEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
