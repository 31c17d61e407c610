package com.engine.attendance.attendanceanalysis.service;

import java.util.List;
import java.util.Map;

/**
 * 漏卡接口
 */
public interface ForgetClockInService {
    /**
     * 忘打卡
     */
    List<Map<String, Object>> forgetClockIn(Map<String, Object> params);
}
