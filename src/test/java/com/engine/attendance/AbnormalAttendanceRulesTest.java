/*
 * Runs full analyses through the HTTP endpoint on seeded data and checks the stored result items
 * for late arrival, early leave, missed punches and flexible shifts. It also checks the lookup of
 * the clock time that comes before a given point.
 */
package com.engine.attendance;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.engine.attendance.attendanceanalysis.cmd.getclockInpoint.GetClockInPointCmd;

/**
 * 迟到、早退、漏卡与缺勤兜底、弹性班次
 */
public class AbnormalAttendanceRulesTest extends AttendanceTestSupport {

    /**
     * Requires exactly one result item and compares its duration with a 0.001 tolerance; the
     * list's text is the failure message.
     */
    private static void assertItem(List<Map<String, Object>> items, String item, double duration) {
        assertEquals(items.toString(), 1, items.size());
        assertEquals(item, items.get(0).get("xm"));
        assertEquals(duration, Double.parseDouble(items.get(0).get("xmsc").toString()), 0.001);
    }

    @Test
    public void earlyLeaveIsCountedToTheShiftEnd() throws Exception {
        String early = item("早退", "xmlx", "2", "zysd", "0");
        plan("2001", early);
        schedule("2001", "2026-03-03", dayShift());
        // The shift ends at 18:00 and the clock-out is at 17:30, so early leave is 30 minutes.
        punch("2001", "2026-03-03", "08:55:00", "17:30:00");
        analyse("2001", "2026-03-03", "2026-03-03");
        assertItem(resultItems("2001", "2026-03-03"), early, 30);
    }

    @Test
    public void lateItemIsChosenByMinutesAndFallsBackToAbsence() throws Exception {
        // A 60-minute late arrival is over the short-late item's 30-minute limit. So person 2002
        // gets the absence item, whose 31 to 120 range holds 60. Person 2003 has no such item and
        // falls back to system item 1.
        String shortLate = item("迟到30分钟内", "xmlx", "1", "zysd", "0", "zdfzs", "30");
        String absence = item("旷工", "xmlx", "4", "zysd", "0", "zxfzs", "31", "zdfzs", "120");
        plan("2002", shortLate, absence);
        plan("2003", shortLate);
        String shift = dayShift();
        schedule("2002", "2026-03-04", shift);
        schedule("2003", "2026-03-04", shift);
        punch("2002", "2026-03-04", "10:00:00", "18:00:00");
        punch("2003", "2026-03-04", "10:00:00", "18:00:00");
        analyse("2002,2003", "2026-03-04", "2026-03-04");
        assertItem(resultItems("2002", "2026-03-04"), absence, 60);
        assertItem(resultItems("2003", "2026-03-04"), "1", 60);
    }

    @Test
    public void missingClockOutGivesMissedPunchItem() throws Exception {
        // With unit hsdw 3, the missed punch counts as 1, and the result's cqzt is expected to be
        // 1.
        String missed = item("漏卡", "xmlx", "3", "hsdw", "3");
        plan("2004", missed);
        schedule("2004", "2026-03-05", dayShift());
        punch("2004", "2026-03-05", "08:50:00");
        analyse("2004", "2026-03-05", "2026-03-05");
        assertItem(resultItems("2004", "2026-03-05"), missed, 1);
        assertEquals("1", results("2004", "2026-03-05").get(0).get("cqzt"));
    }

    @Test
    public void flexibleShiftMovesTheEndWithALateStart() throws Exception {
        String late = item("迟到", "xmlx", "1", "zysd", "0");
        String early = item("早退", "xmlx", "2", "zysd", "0");
        plan("2005", late, early);
        String shift = dayShift();
        // Makes the shift flexible with a 30-minute limit. Arriving at 09:20 moves the end to
        // 18:20, so leaving at 18:20 yields no item, while leaving at 18:05 is 15 minutes early.
        new weaver.conn.RecordSet().executeUpdate("update uf_jcl_kq_bcxx set sfdx = '1', zddxfz = '30', dxhs = '1' where id = ?", shift);
        schedule("2005", "2026-03-06", shift);
        schedule("2005", "2026-03-09", shift);
        punch("2005", "2026-03-06", "09:20:00", "18:20:00");
        punch("2005", "2026-03-09", "09:20:00", "18:05:00");
        analyse("2005", "2026-03-06", "2026-03-09");
        assertEquals(0, resultItems("2005", "2026-03-06").size());
        assertItem(resultItems("2005", "2026-03-09"), early, 15);
    }

    @Test
    public void previousClockPointIsEmptyForTheFirstOrAnUnknownTime() {
        GetClockInPointCmd cmd = new GetClockInPointCmd(new HashMap<>());
        List<String> points = Arrays.asList("2026-03-09 09:00", "2026-03-09 18:00");
        // The point before 18:00 is 09:00. A time not in the list, or an empty list, gives empty
        // text.
        assertEquals("2026-03-09 09:00", cmd.getBeforeClockTime(points, "2026-03-09 18:00"));
        assertEquals("", cmd.getBeforeClockTime(points, "2026-03-09 10:00"));
        assertEquals("", cmd.getBeforeClockTime(Arrays.asList(), "2026-03-09 10:00"));
    }
}
