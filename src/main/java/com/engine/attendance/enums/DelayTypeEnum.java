/*
 * Maps each maximum deferral length option to the string key stored in the zdyqsc field, from one
 * month ("0") up to one year ("4").
 */
package com.engine.attendance.enums;

/**
 * 最大延期时长（zdyqsc）
 */
public enum DelayTypeEnum {
    ONE_MONTH("0"), // 一个月
    TWO_MONTH("1"), // 二个月
    THREE_MONTH("2"), // 三个月
    HALF_YEAR("3"), // 半年
    ONE_YEAR("4"); // 一年

    private final String key;

    DelayTypeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
