package com.engine.attendance.attendanceanalysis.service;

import java.util.Map;

/**
 * 请假接口
 */
public interface AskForLeaveService {
    /**
     * 获取当天请假数据
     */
    Map<String, Object> getAskForLeave(Map<String, Object> params);

    /**
     * 按时间段消除异常
     */
    Map<String, Object> askForLeaveByTime(Map<String, Object> param);

    /**
     * 半天假消除异常
     */
    Map<String, Object> askForLeaveByHalfDay(Map<String, Object> param);

    /**
     * 按请假时长消除异常
     */
    Map<String, Object> askForLeaveByDurationTime(Map<String, Object> param);
}
