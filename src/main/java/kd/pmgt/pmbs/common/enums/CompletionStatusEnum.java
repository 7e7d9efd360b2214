/*
 * Maps six task completion states to the two-digit codes 01 to 06, returned by getValue.
 */
package kd.pmgt.pmbs.common.enums;

/**
 * 任务完成状态
 */
public enum CompletionStatusEnum {
    OVERDUE("01"),
    OVERDUECOMPLETE("02"),
    PROGRESSING("03"),
    UNSTART("04"),
    ONTIMECOMPLETE("05"),
    ESTIMATEDELAY("06");

    private final String value;

    CompletionStatusEnum(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
