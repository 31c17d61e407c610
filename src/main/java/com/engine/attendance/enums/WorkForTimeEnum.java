/*
 * Codes in the zysd column saying which time span an attendance item applies to: regular work or
 * one of four overtime kinds.
 */
package com.engine.attendance.enums;

/**
 * 考勤项目作用时段（zysd）
 */
public enum WorkForTimeEnum {
    WORK_TIME("0"), // 上班
    DELAY_TO_WORK_OVERTIME("1"), // 延时加班
    EARLY_TO_WORK_OVERTIME("2"), // 提前上班加班
    PLAN_WORK_OVERTIME("3"), // 计划加班
    OVERTIME_IN_CLASS("4"); // 班中加班

    private final String key;

    WorkForTimeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
