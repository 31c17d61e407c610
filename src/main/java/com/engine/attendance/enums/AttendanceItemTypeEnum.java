/*
 * Maps each attendance item type to its code in the xmlx column of uf_jcl_kq_kqxm, so code can
 * compare it with database values.
 */
package com.engine.attendance.enums;

/**
 * 考勤项目类型（uf_jcl_kq_kqxm.xmlx）
 */
public enum AttendanceItemTypeEnum {
    LATE("1"), // 迟到
    LEAVE_EARLY("2"), // 早退
    MISSE_CARD("3"), // 漏卡
    ABSENTEEISM("4"), // 旷工
    WORK_OVERTIME("5"), // 加班
    WORK_HOUR("6"); // 综合工时

    private final String key;

    AttendanceItemTypeEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
