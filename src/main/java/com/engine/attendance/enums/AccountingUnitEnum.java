/*
 * Maps each accounting unit (day, hour, minute, once) to the string code stored in the hsdw
 * column.
 */
package com.engine.attendance.enums;

/**
 * 核算单位（hsdw）
 */
public enum AccountingUnitEnum {
    DAY("0"), // 天
    HOUR("1"), // 小时
    MINUTES("2"), // 分钟
    ONCE("3"); // 次

    private final String key;

    AccountingUnitEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
