package com.engine.attendance.attendanceanalysis.service;

import java.util.List;
import java.util.Map;

/**
 * 加班接口
 */
public interface WorkOverTimeService {
    /**
     * 记录加班
     */
    List<Map<String, Object>> recordWorkOverTime(Map<String, Object> params);
}
