package com.engine.attendance.attendanceanalysis.service;

import java.util.Map;

/**
 * 考勤津贴接口
 */
public interface AllowanceService {
    /**
     * 考勤津贴处理
     */
    Map<String, Object> allowanceHandle(Map<String, Object> param);

    /**
     * 剔除异常
     */
    Map<String, Object> removeAbnormal(Map<String, Object> param);
}
