package com.engine.attendance.attendanceanalysis.service;

import java.util.List;
import java.util.Map;

/**
 * 异常考勤接口
 */
public interface AbnormalAttendanceService {
    /**
     * 全天旷工
     */
    Map<String, Object> fullDayAbsenteeism(Map<String, Object> params);

    /**
     * 迟到
     */
    List<Map<String, Object>> beLate(Map<String, Object> params);

    /**
     * 早退
     */
    List<Map<String, Object>> leaveEarly(Map<String, Object> params);
}
