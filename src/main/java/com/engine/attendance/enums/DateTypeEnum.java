/*
 * Day-type codes stored in rqlx; Utils.getDateType(userId) falls back to WORK_DAY when the
 * calendar has no entry.
 */
package com.engine.attendance.enums;

/**
 * 日期类型（rqlx）
 */
public enum DateTypeEnum {
    WORK_DAY("0"), // 工作日
    PUBLIC_RESTDAY("1"), // 公休日
    HOLIDAY("2"), // 节假日
    CHANGECLASS("3"), // 调配工作日
    EXCHANGE_LEAVEDAY("4"); // 调配休息日

    private final String key;

    DateTypeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
