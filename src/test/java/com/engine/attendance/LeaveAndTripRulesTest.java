/*
 * Checks how leave and trip records change a day's analysis. Each test seeds a plan holding the
 * leave or trip item, often beside a late or early item, plus a dayShift or custom shift, the
 * record itself and punches. It then runs analyse for one day and asserts the stored result items
 * and cqzt. The records cover a whole day, a time span, a number of hours and a half day.
 */
package com.engine.attendance;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * 请假与出差：全天、按时间段、按时长、半天
 */
public class LeaveAndTripRulesTest extends AttendanceTestSupport {

    /**
     * Writes a one-day leave row in uf_jcl_kq_qjjl, with date used as both ksrq and jsrq; callers
     * pass null for whichever of kssj, jssj, btj and qjsc the case leaves out.
     */
    private static void leave(String userId, String item, String date, String start, String end, String halfDay, String hours) {
        insert("uf_jcl_kq_qjjl", "qjry", userId, "jqlx", item, "ksrq", date, "kssj", start, "jsrq", date, "jssj", end, "btj", halfDay, "qjsc", hours);
    }

    /**
     * No punches are seeded, yet the late item must not appear: the single item is the leave, 480
     * minutes, and cqzt stays 0.
     */
    @Test
    public void allDayLeaveGivesTheLeaveItemAndNoAnomaly() throws Exception {
        String leave = item("事假");
        String late = item("迟到", "xmlx", "1", "zysd", "0");
        plan("4001", leave, late);
        schedule("4001", "2026-05-04", dayShift());
        leave("4001", leave, "2026-05-04", null, null, null, null);
        analyse("4001", "2026-05-04", "2026-05-04");
        List<Map<String, Object>> items = resultItems("4001", "2026-05-04");
        assertEquals(1, items.size());
        assertEquals(leave, items.get(0).get("xm"));
        assertEquals("480", items.get(0).get("xmsc"));
        assertEquals("0", results("4001", "2026-05-04").get(0).get("cqzt"));
    }

    /**
     * Punches end at 12:01 and the leave runs 13:00 to 18:00, 5 hours or 300 minutes; the early
     * item must be gone because the leave covers the rest of the day.
     */
    @Test
    public void leaveByTimeCancelsTheEarlyLeaveItCovers() throws Exception {
        String leave = item("事假");
        String early = item("早退", "xmlx", "2", "zysd", "0");
        plan("4002", leave, early);
        schedule("4002", "2026-05-05", dayShift());
        leave("4002", leave, "2026-05-05", "13:00", "18:00", null, null);
        punch("4002", "2026-05-05", "08:58:00", "12:01:00");
        analyse("4002", "2026-05-05", "2026-05-05");
        List<Map<String, Object>> items = resultItems("4002", "2026-05-05");
        assertEquals(items.toString(), 1, items.size());
        assertEquals(leave, items.get(0).get("xm"));
        assertEquals("300", items.get(0).get("xmsc"));
    }

    /**
     * The trip row gives only ccsc 1 with no times; the expected 60 minutes is that one hour, and
     * the late arrival of the 10:00 punch must vanish with cqzt 0.
     */
    @Test
    public void tripByDurationCancelsALateArrivalWithinItsHours() throws Exception {
        String trip = item("外出");
        String late = item("迟到", "xmlx", "1", "zysd", "0");
        plan("4003", trip, late);
        schedule("4003", "2026-05-06", dayShift());
        insert("uf_jcl_kq_ccjl", "ccry", "4003", "cclx", trip, "ksrq", "2026-05-06", "jsrq", "2026-05-06", "ccsc", "1");
        punch("4003", "2026-05-06", "10:00:00", "18:00:00");
        analyse("4003", "2026-05-06", "2026-05-06");
        List<Map<String, Object>> items = resultItems("4003", "2026-05-06");
        assertEquals(items.toString(), 1, items.size());
        assertEquals(trip, items.get(0).get("xm"));
        assertEquals("60", items.get(0).get("xmsc"));
        assertEquals("0", results("4003", "2026-05-06").get(0).get("cqzt"));
    }

    /**
     * btj 1 with no times: the leave item is kept, but its xmsc is the empty string, not a number.
     */
    @Test
    public void halfDayLeaveIsRecordedWithoutDuration() throws Exception {
        String leave = item("事假");
        plan("4004", leave);
        schedule("4004", "2026-05-07", dayShift());
        leave("4004", leave, "2026-05-07", null, null, "1", null);
        punch("4004", "2026-05-07", "08:58:00", "18:01:00");
        analyse("4004", "2026-05-07", "2026-05-07");
        List<Map<String, Object>> items = resultItems("4004", "2026-05-07");
        assertEquals(1, items.size());
        assertEquals(leave, items.get(0).get("xm"));
        assertEquals("", items.get(0).get("xmsc"));
    }

    /**
     * The leave ends at 12:00, where no segment begins (the next starts at 13:00); the run must
     * still succeed, and the leave item must come first.
     */
    @Test
    public void leaveEndingWhereNoSegmentStartsIsAnalysed() throws Exception {
        String leave = item("事假");
        plan("4005", leave);
        schedule("4005", "2026-05-08", shift("1,09:00,12:00,1,0", "1,13:00,18:00,0,1"));
        leave("4005", leave, "2026-05-08", "09:00", "12:00", null, null);
        punch("4005", "2026-05-08", "08:00:00", "15:00:00");
        assertEquals(Boolean.TRUE, analyse("4005", "2026-05-08", "2026-05-08").getBoolean("api_status"));
        assertEquals(leave, resultItems("4005", "2026-05-08").get(0).get("xm"));
    }
}
