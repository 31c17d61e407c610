package com.engine.attendance.attendanceanalysis.service;

import java.util.Map;

/**
 * 出差接口
 */
public interface EvectionService {
    /**
     * 获取当天出差数据
     */
    Map<String, Object> getEvection(Map<String, Object> params);

    /**
     * 按时间段消除异常
     */
    Map<String, Object> evectionByTime(Map<String, Object> param);

    /**
     * 半天出差消除异常
     */
    Map<String, Object> evectionByHalfDay(Map<String, Object> param);

    /**
     * 按出差时长消除异常
     */
    Map<String, Object> evectionByDurationTime(Map<String, Object> param);
}
