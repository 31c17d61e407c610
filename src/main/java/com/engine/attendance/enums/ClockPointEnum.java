/*
 * Labels clock points (start, end) and where a punch lies relative to a time; Utils keys its
 * nearest-punch results by BEFORE, AFTER and EQUAL.
 */
package com.engine.attendance.enums;

/**
 * 打卡点类型（上班/下班）与打卡时间类型（之前/之后/相等/无）
 */
public enum ClockPointEnum {
    START("start"), // 上班打点
    END("end"), // 下班打点
    BEFORE("before"), // 之前
    AFTER("after"), // 之后
    EQUAL("equal"), // 相等
    EMPTY("empty"); // 无打卡

    private final String key;

    ClockPointEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
