package com.engine.attendance.attendanceanalysis.service;

import java.util.Map;

/**
 * 综合工时接口
 */
public interface ComprehensiveWorkingHourService {
    /**
     * 按综合工时记录当天考勤
     */
    void excuteByWorkHour(Map<String, Object> params);
}
