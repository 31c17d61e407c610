/*
 * Drives the attendance analysis endpoint through AttendanceTestSupport helpers: a test seeds an
 * item, plan, schedule and punches, calls analyse over a date range, then reads back the stored
 * results and result items, or checks the JSON answer when the run fails.
 */
package com.engine.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

/**
 * 考勤分析接口 /api/attendance/attendanceAnalysis/attendanceAnalysis
 */
public class AttendanceanalysisActionTest extends AttendanceTestSupport {

    @Test
    public void lateArrivalIsRecordedOnceAndReplacedOnRerun() throws Exception {
        String late = item("迟到", "xmlx", "1", "zysd", "0");
        plan("1001", late);
        schedule("1001", "2026-03-02", dayShift());
        punch("1001", "2026-03-02", "09:10:00", "18:02:00");

        JSONObject answer = analyse("1001", "2026-03-02", "2026-03-02");
        assertEquals(Boolean.TRUE, answer.getBoolean("api_status"));
        // Second run over the same day; the counts of 1 below would become 2 if a rerun appended
        // rows instead of replacing them.
        analyse("1001", "2026-03-02", "2026-03-02");

        List<Map<String, Object>> results = results("1001", "2026-03-02");
        assertEquals(1, results.size());
        assertEquals("1", results.get(0).get("cqzt"));
        List<Map<String, Object>> items = resultItems("1001", "2026-03-02");
        assertEquals(1, items.size());
        assertEquals(late, items.get(0).get("xm"));
        assertEquals(10.0, Double.parseDouble(items.get(0).get("xmsc").toString()), 0.001);
    }

    @Test
    public void failingRunAnswersErrorMessage() throws Exception {
        // The start date 2026-03-0x is not a valid date.
        JSONObject answer = analyse("1002", "2026-03-0x", "2026-03-02");
        assertEquals(Boolean.FALSE, answer.getBoolean("api_status"));
        assertTrue(answer.containsKey("api_errormsg"));
    }
}
