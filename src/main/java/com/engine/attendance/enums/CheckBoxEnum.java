/*
 * String codes a checkbox column holds: "0" for unchecked and "1" for checked.
 */
package com.engine.attendance.enums;

/**
 * 复选框取值
 */
public enum CheckBoxEnum {
    UNCHECKED("0"), // 未选中
    CHECKED("1"); // 选中

    private final String key;

    CheckBoxEnum(String key) {
        this.key = key;
    }

    public String getKey() {
        return key;
    }
}
