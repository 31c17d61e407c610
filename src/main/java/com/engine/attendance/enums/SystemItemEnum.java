package com.engine.attendance.enums;

/**
 * 系统考勤项目，key 为 uf_jcl_kq_kqxm 中预置行的 id
 */
public enum SystemItemEnum {
    MISSING_ABSENTEEISM("1"), // 缺勤
    NO_SCHEDULING("2"), // 无排班
    WORK_DAY("3"), // 工作日
    HOLIDAY("4"), // 节假日
    REST_DAY("5"); // 休息日

    private final String key;

    SystemItemEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
