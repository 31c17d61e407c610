package com.engine.attendance.enums;

/**
 * 班段类型（bdlx）
 */
public enum ClassSegmentTypeEnum {
    WORK_TIME("1"), // 工作时段
    REST_AND_DINE("2"), // 休息就餐时段
    REST_PERIOD("3"), // 休息时段
    DINING_PERIOD("4"), // 就餐时段
    EXTENDED_OVERTIME("5"), // 延时加班
    EARLY_OVERTIME("6"), // 提前加班
    OVERTIME_PLAN("7"), // 加班计划
    OVERTIME_IN_CLASS("8"), // 班中加班
    ASK_FOR_LEAVE("9"), // 请假
    EVECTION("10"); // 出差

    private final String key;

    ClassSegmentTypeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
