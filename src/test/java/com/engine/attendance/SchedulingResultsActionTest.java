/*
 * Tests the endpoint that picks a shift for a scheduling row from its core team by punches.
 * coreTeam stores a team and its shift/priority rows. match inserts a uf_pbjg row pointing at the
 * team, seeds punches, posts the row id and user, and returns the answer, whose bcId is the chosen
 * shift.
 */
package com.engine.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

import com.alibaba.fastjson.JSONObject;

/**
 * 核心班组按打卡匹配班次 /api/attendance/schedulingresults/punchMatchShift
 */
public class SchedulingResultsActionTest extends AttendanceTestSupport {

    /** 核心班组：班次与优先级交替 */
    private static String coreTeam(String... shiftsAndPriorities) {
        String team = insert("uf_jcl_kq_hxbz", "mc", "核心班组");
        // Arguments come in shift, priority pairs; an odd count makes shiftsAndPriorities[i + 1]
        // throw ArrayIndexOutOfBoundsException.
        for (int i = 0; i < shiftsAndPriorities.length; i += 2) {
            insert("uf_jcl_kq_hxbz_dt1", "mainid", team, "bcxx", shiftsAndPriorities[i], "yxj", shiftsAndPriorities[i + 1]);
        }
        return team;
    }

    private static JSONObject match(String userId, String date, String team, String... punches) throws Exception {
        String row = insert("uf_pbjg", "pblx", "0", "pbdx", userId, "bcrq", date, "hxbz", team, "rqlx", "0", "sfxx", "0");
        punch(userId, date, punches);
        JSONObject answer = post("/attendance/schedulingresults/punchMatchShift", "id=" + row + "&userId=" + userId);
        assertEquals(Boolean.TRUE, answer.getBoolean("api_status"));
        return answer;
    }

    private static String eightToFive() {
        return shift("1,08:00,17:00,1,1");
    }

    private static String nineToSix() {
        return shift("1,09:00,18:00,1,1");
    }

    @Test
    public void punchesChooseTheShiftTheyFit() throws Exception {
        String early = eightToFive();
        String late = nineToSix();
        String team = coreTeam(early, "1", late, "2");
        JSONObject first = match("6001", "2026-07-01", team, "07:55:00", "17:03:00");
        assertEquals(early, first.getString("bcId"));
        assertEquals("2", first.getString("judgePartB"));
        assertEquals(late, match("6002", "2026-07-01", team, "08:57:00", "18:06:00").getString("bcId"));
        // An empty team leaves no shift to choose, so the answer carries no bcId.
        assertFalse(match("6003", "2026-07-01", "", "08:57:00").containsKey("bcId"));
    }

    @Test
    public void ratioThenAbnormalThenRedundantMinutesDecide() throws Exception {
        String twoPoints = eightToFive();
        String fourPoints = shift("1,08:00,12:00,1,1", "1,13:00,17:00,1,1");
        assertEquals(twoPoints, match("6011", "2026-07-02", coreTeam(fourPoints, "1", twoPoints, "2"), "07:55:00", "17:03:00").getString("bcId"));

        String eightThirty = shift("1,08:30,17:00,1,1");
        // 08:40 is 40 minutes after 08:00 but only 10 after 08:30, so the 08:30 shift wins though
        // its priority is 2.
        assertEquals(eightThirty, match("6012", "2026-07-02", coreTeam(eightToFive(), "1", eightThirty, "2"), "08:40:00", "17:05:00").getString("bcId"));

        String eight = eightToFive();
        // Both shifts are met by 07:50 to 17:05. The 08:00 shift has 10 + 5 = 15 minutes outside
        // it, against 40 + 5 = 45 for 08:30, so it wins.
        assertEquals(eight, match("6013", "2026-07-02", coreTeam(shift("1,08:30,17:00,1,1"), "1", eight, "2"), "07:50:00", "17:05:00").getString("bcId"));
    }

    @Test
    public void priorityBreaksATie() throws Exception {
        String preferred = eightToFive();
        // Two identical 08:00 to 17:00 shifts: the one with yxj 1 must be chosen over yxj 2.
        assertEquals(preferred, match("6021", "2026-07-03", coreTeam(eightToFive(), "2", preferred, "1"), "07:55:00", "17:03:00").getString("bcId"));
    }

    @Test
    public void withoutRightPunchesTheLastWorkDayShiftOrTheFirstPriorityIsTaken() throws Exception {
        String early = eightToFive();
        String late = nineToSix();
        String team = coreTeam(early, "1", late, "2");
        insert("uf_jcl_kq_cqjg", "ygid", "6031", "rq", "2026-07-01", "rqlx", 0, "bc", late);
        insert("uf_jcl_kq_cqjg", "ygid", "6031", "rq", "2026-07-04", "rqlx", 1, "bc", early);
        // A single 12:00 punch fits neither shift. 6031's latest cqjg row with rqlx 0 is 07-01,
        // holding the nine-to-six shift; the later 07-04 row has rqlx 1 and is passed over.
        JSONObject fallback = match("6031", "2026-07-06", team, "12:00:00");
        assertEquals(late, fallback.getString("bcId"));
        assertEquals("0", fallback.getString("judgePartB"));
        // 6032 has no such history, so the priority 1 shift is taken.
        assertEquals(early, match("6032", "2026-07-06", team, "12:00:00").getString("bcId"));
    }
}
