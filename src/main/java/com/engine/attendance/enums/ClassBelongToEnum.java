/*
 * Codes for which date a shift segment belongs to, relative to its schedule date: previous, same
 * or next day.
 */
package com.engine.attendance.enums;

/**
 * 班段归属日期（gsrq）
 */
public enum ClassBelongToEnum {
    YESTERDAY("0"), // 前一天
    NOWDAY("1"), // 当天
    NEXTDAY("2"); // 次日

    private final String key;

    ClassBelongToEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
