/*
 * Business-trip service whose four methods each delegate unchanged to the shared EVECTION handler,
 * which holds the trip table, column names and result keys. getEvection collects the day's records
 * and segments, and the three by-methods offset abnormal clock-ins by time window, half day or
 * duration.
 */
package com.engine.attendance.attendanceanalysis.service.impl;

import com.engine.attendance.attendanceanalysis.service.EvectionService;
import com.engine.core.impl.Service;

import java.util.Map;

/**
 * 出差（与请假共用 BeAwayHandler）
 */
public class EvectionServiceImpl extends Service implements EvectionService {

    @Override
    public Map<String, Object> getEvection(Map<String, Object> params) {
        return BeAwayHandler.EVECTION.getBeAway(params);
    }

    @Override
    public Map<String, Object> evectionByTime(Map<String, Object> param) {
        return BeAwayHandler.EVECTION.byTime(param);
    }

    @Override
    public Map<String, Object> evectionByHalfDay(Map<String, Object> param) {
        return BeAwayHandler.EVECTION.byHalfDay(param);
    }

    @Override
    public Map<String, Object> evectionByDurationTime(Map<String, Object> param) {
        return BeAwayHandler.EVECTION.byDurationTime(param);
    }
}
