/*
 * Leave service whose four methods each delegate unchanged to the shared ASK_FOR_LEAVE handler,
 * which holds the leave table, column names and result keys. getAskForLeave collects the day's
 * records and segments, and the three by-methods offset abnormal clock-ins by time window, half
 * day or duration.
 */
package com.engine.attendance.attendanceanalysis.service.impl;

import com.engine.attendance.attendanceanalysis.service.AskForLeaveService;
import com.engine.core.impl.Service;

import java.util.Map;

/**
 * 请假（与出差共用 BeAwayHandler）
 */
public class AskForLeaveServiceImpl extends Service implements AskForLeaveService {

    @Override
    public Map<String, Object> getAskForLeave(Map<String, Object> params) {
        return BeAwayHandler.ASK_FOR_LEAVE.getBeAway(params);
    }

    @Override
    public Map<String, Object> askForLeaveByTime(Map<String, Object> param) {
        return BeAwayHandler.ASK_FOR_LEAVE.byTime(param);
    }

    @Override
    public Map<String, Object> askForLeaveByHalfDay(Map<String, Object> param) {
        return BeAwayHandler.ASK_FOR_LEAVE.byHalfDay(param);
    }

    @Override
    public Map<String, Object> askForLeaveByDurationTime(Map<String, Object> param) {
        return BeAwayHandler.ASK_FOR_LEAVE.byDurationTime(param);
    }
}
