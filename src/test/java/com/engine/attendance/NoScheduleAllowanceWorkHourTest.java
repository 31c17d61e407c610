/*
 * Covers days without a schedule, attendance allowances and comprehensive working hours. Calendar
 * days are marked with calendarDay, and allowances are rows in uf_jcl_kq_cqjt dated the day before
 * the analysed day. Each test runs analyse, then checks results and result items.
 */
package com.engine.attendance;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * 无排班（工作日/休息日）、考勤津贴（不用上班/延长打卡）、综合工时
 */
public class NoScheduleAllowanceWorkHourTest extends AttendanceTestSupport {

    /**
     * Only 2026-06-06 (type 1) and 2026-06-08 (type 0) get calendar rows, and no schedule is
     * seeded. The first must be stored as sfxx 1, cqzt 0, rqlx 1 with item "2", the second with
     * cqzt 1. 2026-06-07 is analysed but not checked.
     */
    @Test
    public void dayWithoutScheduleIsRestOrAbnormalByItsDateType() throws Exception {
        calendarDay("2026-06-06", "1");
        calendarDay("2026-06-08", "0");
        analyse("5001", "2026-06-06", "2026-06-08");
        Map<String, Object> restDay = results("5001", "2026-06-06").get(0);
        assertEquals("1", restDay.get("sfxx"));
        assertEquals("0", restDay.get("cqzt"));
        assertEquals("1", restDay.get("rqlx"));
        assertEquals("2", resultItems("5001", "2026-06-06").get(0).get("xm"));
        assertEquals("1", results("5001", "2026-06-08").get(0).get("cqzt"));
    }

    /**
     * With csjthdclfs 1, an allowance of sc 1 on 2026-06-08 makes 2026-06-09 count cqsc 480 and
     * cqzt 0 without any punch, and no result item is written.
     */
    @Test
    public void allowanceForNoWorkRecordsTheRatedDuration() throws Exception {
        String allowance = item("夜班津贴", "csjthdclfs", "1");
        schedule("5002", "2026-06-09", dayShift());
        insert("uf_jcl_kq_cqjt", "yg", "5002", "rq", "2026-06-08", "jtlx", allowance, "sc", "1", "zt", 1);
        analyse("5002", "2026-06-09", "2026-06-09");
        Map<String, Object> result = results("5002", "2026-06-09").get(0);
        assertEquals("0", result.get("cqzt"));
        assertEquals("480", result.get("cqsc"));
        assertEquals(0, resultItems("5002", "2026-06-09").size());
    }

    /**
     * The allowance here has csjthdclfs 2, and both users share one shift id. 5003's 10:00 punch
     * must leave no late item, and 5004, punching at 08:50, keeps cqzt 0.
     */
    @Test
    public void allowanceDelayRemovesTheLateArrivalItCovers() throws Exception {
        String allowance = item("加班津贴", "csjthdclfs", "2", "tcscws", "1", "hsdw", "1");
        String late = item("迟到", "xmlx", "1", "zysd", "0");
        String shift = dayShift();
        for (String userId : new String[]{"5003", "5004"}) {
            plan(userId, late);
            schedule(userId, "2026-06-10", shift);
            insert("uf_jcl_kq_cqjt", "yg", userId, "rq", "2026-06-09", "jtlx", allowance, "sc", "1", "zt", 1);
        }
        punch("5003", "2026-06-10", "10:00:00", "18:00:00");
        punch("5004", "2026-06-10", "08:50:00", "18:00:00");
        analyse("5003,5004", "2026-06-10", "2026-06-10");
        assertEquals(0, resultItems("5003", "2026-06-10").size());
        assertEquals("0", results("5004", "2026-06-10").get(0).get("cqzt"));
    }

    /**
     * The 08:00 to 17:30 punches span 9.5 hours, which is the expected xmsc on a type 0 calendar
     * day.
     */
    @Test
    public void comprehensiveWorkingHoursCountFirstToLastPunch() throws Exception {
        String workHour = item("综合工时", "xmlx", "6", "hlpbyxsyzhgs", "1", "hsgsdrqlx", "0,3", "hsdw", "1", "hsl", "0.5");
        plan("5005", workHour);
        schedule("5005", "2026-06-11", dayShift());
        calendarDay("2026-06-11", "0");
        punch("5005", "2026-06-11", "08:00:00", "17:30:00");
        analyse("5005", "2026-06-11", "2026-06-11");
        List<Map<String, Object>> items = resultItems("5005", "2026-06-11");
        assertEquals(workHour, items.get(0).get("xm"));
        assertEquals("9.5", items.get(0).get("xmsc"));
    }
}
