package com.engine.attendance.attendanceanalysis.service;

import java.util.List;
import java.util.Map;

/**
 * 班次接口
 */
public interface ShiftService {
    /**
     * 打卡匹配班次
     * @param userid
     * @param date
     * @return
     */
    Map<String, Object> punchMatchShift(String userid, String date, List<Map<String, Object>> attendanceItems);
}
