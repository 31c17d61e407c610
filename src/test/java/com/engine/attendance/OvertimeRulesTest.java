/*
 * Checks overtime analysis. overtimeItem builds an overtime item, overtimePlan stores a plan as
 * header and detail rows, and punches bracket the planned or shift overtime span. After analyse,
 * the rows of uf_jcl_kq_jbjg are read by user and date. The cases cover plan durations, matching
 * shift overtime segments to items, a start threshold, and daily and weekly limits.
 */
package com.engine.attendance;

import static org.junit.Assert.assertEquals;

import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * 加班：加班计划、延时加班、提前加班、班中加班，起算分钟与日上限
 */
public class OvertimeRulesTest extends AttendanceTestSupport {

    /** 加班项目：作用时段、开始与结束是否须打卡 */
    private static String overtimeItem(String zysd, String startPunch, String endPunch, Object... more) {
        // The first 12 slots hold six fixed key/value pairs (xmlx 5, the zysd and punch flags,
        // tqdkyxfzs and thdkyxfzs 60). Extra pairs in more are copied after them, so a caller can
        // add options such as jbqsfzs or rzdjbxss.
        Object[] all = new Object[more.length + 12];
        System.arraycopy(new Object[]{"xmlx", "5", "zysd", zysd, "ksjbbxydk", startPunch, "jsjbbxydk", endPunch, "tqdkyxfzs", "60", "thdkyxfzs", "60"}, 0, all, 0, 12);
        System.arraycopy(more, 0, all, 12, more.length);
        return item("加班", all);
    }

    private static void overtimePlan(String userId, String date, String item, String start, String end, String hours) {
        // The header id must exist first because the detail row points to it through mainid.
        String id = insert("uf_jcl_kq_jbjh", "jblx", item);
        insert("uf_jcl_kq_jbjh_dt1", "mainid", id, "jbry", userId, "ksrq", date, "kssj", start, "jsrq", date, "jssj", end, "jbsc", hours);
    }

    private static List<Map<String, Object>> overtime(String userId, String date) {
        // Filters on jbry and sjksrq only, so rows of every item of that user and date come back.
        return rows("select * from uf_jcl_kq_jbjg where jbry = ? and sjksrq = ?", userId, date);
    }

    /**
     * Punches at 18:55 and 21:05 bracket the 19:00 to 21:00 plan, 2 hours, so sjjbsc and the
     * result item both hold 120; running analyse twice must still leave one overtime row.
     */
    @Test
    public void overtimePlanIsRecordedWithItsDuration() throws Exception {
        String item = overtimeItem("3", "1", "1");
        plan("3001", item);
        schedule("3001", "2026-04-01", dayShift());
        overtimePlan("3001", "2026-04-01", item, "19:00", "21:00", "2");
        punch("3001", "2026-04-01", "08:55:00", "18:01:00", "18:55:00", "21:05:00");
        analyse("3001", "2026-04-01", "2026-04-01");
        analyse("3001", "2026-04-01", "2026-04-01");

        List<Map<String, Object>> overtime = overtime("3001", "2026-04-01");
        assertEquals(1, overtime.size());
        assertEquals("120", overtime.get(0).get("sjjbsc"));
        assertEquals(item, overtime.get(0).get("jblx"));
        List<Map<String, Object>> items = resultItems("3001", "2026-04-01");
        assertEquals(item, items.get(0).get("xm"));
        assertEquals("120", items.get(0).get("xmsc"));
    }

    @Test
    public void shiftOvertimeSegmentsUseTheItemOfTheirKind() throws Exception {
        String delay = overtimeItem("1", "0", "1");
        String early = overtimeItem("2", "1", "0");
        plan("3002", delay, early);
        String shift = shift("6,07:00,09:00,1,0", "1,09:00,12:00,0,0", "2,12:00,13:00,0,0", "1,13:00,18:00,0,0", "5,18:00,20:00,0,1");
        // Sets edxss to 2 on this shift's detail rows with bdlx 5 or 6 before the shift is
        // scheduled.
        new weaver.conn.RecordSet().executeUpdate("update uf_jcl_kq_bcxx_dt1 set edxss = '2' where mainid = ? and bdlx in ('5','6')", shift);
        schedule("3002", "2026-04-02", shift);
        punch("3002", "2026-04-02", "06:58:00", "20:03:00");
        analyse("3002", "2026-04-02", "2026-04-02");
        // Ordered by sjkssj, the 07:00 to 09:00 segment comes first and must carry the early item
        // (zysd 2). The 18:00 to 20:00 segment comes second with the delay item (zysd 1): 2 hours,
        // or 120 minutes.
        List<Map<String, Object>> overtime = rows("select jblx, sjjbsc from uf_jcl_kq_jbjg where jbry = ? order by sjkssj", "3002");
        assertEquals(2, overtime.size());
        assertEquals(early, overtime.get(0).get("jblx"));
        assertEquals(delay, overtime.get(1).get("jblx"));
        assertEquals("120", overtime.get(1).get("sjjbsc"));
    }

    @Test
    public void startThresholdAndDailyLimitCutTheOvertime() throws Exception {
        String threshold = overtimeItem("3", "1", "1", "jbqsfzs", "150");
        String capped = overtimeItem("3", "1", "1", "ccclfs", "2", "rzdjbxss", "1");
        plan("3003", threshold);
        plan("3004", capped);
        String shift = dayShift();
        calendarDay("2026-04-03", "0");
        for (String userId : new String[]{"3003", "3004"}) {
            schedule(userId, "2026-04-03", shift);
            overtimePlan(userId, "2026-04-03", "3003".equals(userId) ? threshold : capped, "19:00", "21:00", "2");
            punch(userId, "2026-04-03", "08:55:00", "18:01:00", "18:55:00", "21:05:00");
        }
        analyse("3003,3004", "2026-04-03", "2026-04-03");
        assertEquals(0, overtime("3003", "2026-04-03").size());
        assertEquals("0", resultItems("3003", "2026-04-03").get(0).get("xmsc"));
        assertEquals("60", overtime("3004", "2026-04-03").get(0).get("sjjbsc"));
    }

    @Test
    public void dailyLimitCountsEachPlanOfTheDay() throws Exception {
        // Two 2-hour plans meet rzdjbxss 3. The morning plan keeps 2 and the evening one is cut to
        // the remaining 1, so the limit sums every plan of the day in start order.
        String capped = overtimeItem("3", "1", "1", "ccclfs", "2", "rzdjbxss", "3", "hsdw", "1");
        plan("3005", capped);
        calendarDay("2026-04-06", "0");
        schedule("3005", "2026-04-06", dayShift());
        overtimePlan("3005", "2026-04-06", capped, "06:00", "08:00", "2");
        overtimePlan("3005", "2026-04-06", capped, "19:00", "21:00", "2");
        punch("3005", "2026-04-06", "05:55:00", "08:05:00", "08:55:00", "18:01:00", "18:55:00", "21:05:00");
        analyse("3005", "2026-04-06", "2026-04-06");
        List<Map<String, Object>> overtime = rows("select sjkssj, sjjbsc from uf_jcl_kq_jbjg where jbry = ? order by sjkssj", "3005");
        assertEquals(2, overtime.size());
        assertEquals("2", overtime.get(0).get("sjjbsc"));
        assertEquals("1", overtime.get(1).get("sjjbsc"));
    }

    @Test
    public void weeklyLimitCountsEarlierHoursOfTheWeekAndNeverGoesBelowZero() throws Exception {
        // Each user already has an overtime row on 2026-04-06, earlier in the same week. With
        // zzdjbxss 3, 3006 (1.5 used) may add 1.5 of the planned 2 hours. For 3007 (4 used), 3 − 4
        // = −1, which is stored as 0.
        String capped = overtimeItem("3", "1", "1", "ccclfs", "2", "zzdjbxss", "3", "hsdw", "1", "hsl", "0.5");
        plan("3006,3007", capped);
        String shift = dayShift();
        for (String[] earlier : new String[][]{{"3006", "1.5"}, {"3007", "4"}}) {
            insert("uf_jcl_kq_jbjg", "jbry", earlier[0], "sjksrq", "2026-04-06", "sjjsrq", "2026-04-06", "sjjbsc", earlier[1], "jbjgly", "1");
            schedule(earlier[0], "2026-04-08", shift);
            overtimePlan(earlier[0], "2026-04-08", capped, "19:00", "21:00", "2");
            punch(earlier[0], "2026-04-08", "08:55:00", "18:01:00", "18:55:00", "21:05:00");
        }
        assertEquals(Boolean.TRUE, analyse("3006,3007", "2026-04-08", "2026-04-08").getBoolean("api_status"));
        assertEquals("1.5", overtime("3006", "2026-04-08").get(0).get("sjjbsc"));
        assertEquals("0", overtime("3007", "2026-04-08").get(0).get("sjjbsc"));
    }
}
