/*
 * Shared helpers for daily attendance analysis. They load raw schedule rows, pick the punches that
 * belong to a date, build and order clock points, compute worked minutes from paired start and end
 * points, and write a day's result. getNeedRecordClockInTime produces "signdate signtime" strings.
 * getClockInTime looks up strings of that same form in clockInTimeMap for the neighbouring dates.
 * So time maps kept per date stop a punch that an adjacent day already claimed from being taken
 * again.
 */
package com.engine.attendance.attendanceanalysis.service.impl;

import com.engine.attendance.attendanceanalysis.cmd.GetScheduleResultListCmd;
import com.engine.attendance.attendanceanalysis.cmd.getclockInpoint.AdjustByWorkOverTimeCmd;
import com.engine.attendance.attendanceanalysis.cmd.getclockInpoint.GetClockInPointCmd;
import com.engine.attendance.attendanceanalysis.dto.ClockPointDTO;
import com.engine.attendance.attendanceanalysis.service.UtilService;
import com.engine.attendance.enums.ClassSegmentTypeEnum;
import com.engine.attendance.enums.ClockPointEnum;
import com.engine.common.util.DateUtil;
import com.engine.common.util.DbTools;
import com.engine.common.util.Utils;
import com.engine.core.impl.Service;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.time.ZoneOffset;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weaver.conn.RecordSet;
import weaver.general.Util;

/**
 * 考勤分析工具服务
 */
public class UtilServiceImpl extends Service implements UtilService {

    private static final Logger log = LoggerFactory.getLogger(UtilServiceImpl.class);

    /**
     * Loads every schedule row of one type (pblx) and target (pbdx) dated from startDate to
     * endDate inclusive, ordered by date then id, and lets GetScheduleResultListCmd shape them.
     * The rows reach the command through schedulingResultsMap, which is added to the caller's own
     * param map, so that map is changed. tableName goes into the SQL text as given; the other
     * values are bound parameters.
     */
    @Override
    public Map<String, Object> getSchedulingInFormation(Map<String, Object> param) {
        //查询排班结果原始数据（整段日期，不分页）
        String sql = "select * from " + Util.null2String(param.get("tableName")) + " where pblx=? and pbdx=? and bcrq>=? and bcrq<=? order by bcrq,id";
        List<Map<String, Object>> dataList = DbTools.getSqlToList(sql, param.get("pblx"), param.get("pbdx"), param.get("startDate"), param.get("endDate"));
        Map<String, Object> schedulingResultsMap = Maps.newHashMap();
        schedulingResultsMap.put("data", dataList);
        param.put("schedulingResultsMap", schedulingResultsMap);
        return commandExecutor.execute(new GetScheduleResultListCmd(param));
    }

    /**
     * Returns the punches that belong to date. If that date has no schedule, the result is all of
     * that day's punches. Otherwise it is the punches from the previous day, the day itself and
     * the next day that fall inside the shift's punch window and were not already recorded for a
     * neighbouring day.
     */
    @Override
    public List<Map<String, Object>> getClockInTime(Map<String, Object> param) {
        String date = Util.null2String(param.get("date"));
        Map<String, List<Map<String, Object>>> clockInTimeCollect = (Map<String, List<Map<String, Object>>>) param.get("clockInTimeCollect");
        Map<String, List<Map<String, Object>>> schedulingResultCollect = (Map<String, List<Map<String, Object>>>) param.get("schedulingResultCollect");
        Map<String, Map<String, Object>> clockInTimeMap = (Map<String, Map<String, Object>>) param.get("clockInTimeMap");
        List<Map<String, Object>> result = Lists.newArrayList();
        // A null punch map gives an empty list rather than null.
        if (clockInTimeCollect == null) {
            return result;
        }
        List<Map<String, Object>> scheduleResult = schedulingResultCollect == null ? null : schedulingResultCollect.get(date);
        //无排班：取当天的打卡
        if (scheduleResult == null || scheduleResult.size() == 0) {
            if (clockInTimeCollect.get(date) != null) {
                result.addAll(clockInTimeCollect.get(date));
            }
            return result;
        }
        //打卡范围：第一个班段开始前 tqdkfzs 至最后一个班段结束后 thdkfzs
        Map<String, Object> firstSchedule = scheduleResult.get(0);
        Map<String, Object> lastSchedule = scheduleResult.get(scheduleResult.size() - 1);
        // The window opens tqdkfzs minutes before the first segment's start and closes thdkfzs
        // minutes after the last segment's end, each 60 when blank. For example, a 09:00–18:00 day
        // with blank values gives 08:00 to 19:00. The first and last list elements are taken as
        // the earliest and latest segments.
        String startTime = DateUtil.beforeMinutes(Utils.getkssjTime(firstSchedule, date), punchMinutes(firstSchedule.get("tqdkfzs")));
        String endTime = DateUtil.AfterMinutes(Utils.getjssjTime(lastSchedule, date), punchMinutes(lastSchedule.get("thdkfzs")));

        // Neighbouring dates are scanned because the window can reach past midnight and take in
        // punches stamped on the previous or next date.
        String beforeDate = DateUtil.beforeDay(date, 1L);
        String afterDate = DateUtil.AfterDay(date, 1L);
        //相邻日期已记录的打卡
        Set<String> recordedTimes = Sets.newHashSet();
        // Times already recorded under the previous or next date are excluded, so that one punch
        // is not counted for two days; times recorded for date itself are not consulted.
        if (clockInTimeMap != null) {
            for (String neighbourDate : Arrays.asList(beforeDate, afterDate)) {
                Map<String, Object> recordDataTime = clockInTimeMap.get(neighbourDate);
                if (recordDataTime != null) {
                    recordDataTime.values().forEach(e -> recordedTimes.add(Util.null2String(e)));
                }
            }
        }
        for (String signDate : Arrays.asList(beforeDate, date, afterDate)) {
            List<Map<String, Object>> clockInTimeList = clockInTimeCollect.get(signDate);
            if (clockInTimeList == null) {
                continue;
            }
            for (Map<String, Object> clockInTime : clockInTimeList) {
                String signTime = clockInTime.get("signdate") + " " + clockInTime.get("signtime");
                // Both ends of the window are inclusive, so a punch exactly at 08:00 is kept. The
                // recordedTimes check is an exact string match, so recorded values must use the
                // same "signdate signtime" form.
                if (DateUtil.getTime(signTime).compareTo(DateUtil.getTime(startTime)) >= 0
                        && DateUtil.getTime(signTime).compareTo(DateUtil.getTime(endTime)) <= 0
                        && !recordedTimes.contains(signTime)) {
                    result.add(clockInTime);
                }
            }
        }
        return result;
    }

    /**
     * Replaces the stored attendance result for userId on analysisDate. It deletes the existing
     * detail rows and main rows for that person and date, inserts one main row, then inserts one
     * detail row per recordData entry under the new main id.
     */
    @Override
    public void recordItem(Map<String, Object> param) {
        String userId = Util.null2String(param.get("userId"));
        String analysisDate = Util.null2String(param.get("analysisDate"));
        Map<String, Object> formmodeIdMap = (Map<String, Object>) param.get("formmodeIdMap");
        String modeId = Util.null2String(param.get("modeId"));
        // An explicit modeId wins. Otherwise the form mode id for uf_jcl_kq_cqjg is used, and if
        // both are empty the column is written as null.
        if ("".equals(modeId) && formmodeIdMap != null) {
            modeId = Util.null2String(formmodeIdMap.get("uf_jcl_kq_cqjg"));
        }
        List<Map<String, Object>> classInfo = (List<Map<String, Object>>) param.get("classInfo");
        // The shift column takes bcxx from the first segment only; a missing or empty classInfo
        // leaves it empty.
        String bc = classInfo != null && classInfo.size() > 0 ? Util.null2String(classInfo.get(0).get("bcxx")) : "";
        String rqlx = Util.null2String(param.get("rqlx"));
        List<Map<String, Object>> recordData = (List<Map<String, Object>>) param.get("recordData");
        log.info("recordItem userId:{},analysisDate:{},recordData:{}", userId, analysisDate, recordData);

        RecordSet rs = new RecordSet();
        //覆盖该人员当天之前的出勤结果
        rs.executeUpdate("delete from uf_jcl_kq_cqjg_dt1 where mainid in (select id from uf_jcl_kq_cqjg where ygid=? and rq=?)", userId, analysisDate);
        rs.executeUpdate("delete from uf_jcl_kq_cqjg where ygid=? and rq=?", userId, analysisDate);
        // An empty rqlx is stored as null. cqzt and sfxx are written as text, empty when absent.
        // cqsc holds attendanceDuration converted by Utils.toText.
        rs.executeUpdate("insert into uf_jcl_kq_cqjg (formmodeid,ygid,rq,rqlx,bc,cqzt,sfxx,cqsc) values (?,?,?,?,?,?,?,?)",
                "".equals(modeId) ? null : modeId, userId, analysisDate, "".equals(rqlx) ? null : rqlx, bc,
                Util.null2String(param.get("cqzt")), Util.null2String(param.get("sfxx")), Utils.toText(param.get("attendanceDuration")));
        // The new row's id is read back as the largest id for this person and date. If no row is
        // found, the detail rows get an empty mainid.
        rs.executeQuery("select max(id) id from uf_jcl_kq_cqjg where ygid=? and rq=?", userId, analysisDate);
        String mainId = rs.next() ? rs.getString("id") : "";
        // A null recordData leaves the main row with no details.
        if (recordData == null) {
            return;
        }
        //出勤结果明细：项目及项目时长
        for (Map<String, Object> data : recordData) {
            rs.executeUpdate("insert into uf_jcl_kq_cqjg_dt1 (mainid,xm,xmsc) values (?,?,?)", mainId,
                    Util.null2String(data.get("item")), Utils.toText(data.get("itemduration")));
        }
    }

    /**
     * Builds a map whose key is the class time, "|" and the point type key, and whose value is the
     * matched punch as "signdate signtime". Only points marked for recording that also carry a
     * punch are included; a null list gives an empty map.
     */
    @Override
    public Map<String, Object> getNeedRecordClockInTime(List<ClockPointDTO> clockInPoint) {
        //卡点(班次时间|卡点类型) -> 记录的打卡时间
        Map<String, Object> recordDataTime = Maps.newHashMap();
        if (clockInPoint == null) {
            return recordDataTime;
        }
        for (ClockPointDTO point : clockInPoint) {
            if (point.isRecord() && point.getClockTime() != null) {
                recordDataTime.put(point.getClassTime() + "|" + point.getPointType().getKey(),
                        point.getClockTime().get("signdate") + " " + point.getClockTime().get("signtime"));
            }
        }
        return recordDataTime;
    }

    /**
     * Runs GetClockInPointCmd, then runs AdjustByWorkOverTimeCmd on its result, and returns the
     * adjusted points sorted by class time read as UTC+8. A missing list gives an empty one.
     */
    @Override
    public List<ClockPointDTO> getClockInPointCmd(Map<String, Object> param) {
        Map<String, Object> clockInPointMap = commandExecutor.execute(new GetClockInPointCmd(param));
        //AdjustByWorkOverTimeCmd 需要分析日期
        clockInPointMap.put("analysisDate", param.get("analysisDate"));
        Map<String, Object> adjustMap = commandExecutor.execute(new AdjustByWorkOverTimeCmd(clockInPointMap));
        List<ClockPointDTO> clcokInPointList = (List<ClockPointDTO>) adjustMap.get("clcokInPointList");
        if (clcokInPointList == null) {
            return Lists.newArrayList();
        }
        //按班次时间排序
        return clcokInPointList.stream().sorted(Comparator.comparing(e -> DateUtil.getTime(e.getClassTime()).toInstant(ZoneOffset.of("+8")).toEpochMilli()))
                .collect(Collectors.toList());
    }

    /**
     * Sums worked minutes by pairing each recorded START point with the next recorded END point.
     * Each pair's interval, clipped to the scheduled times, is intersected with every work-time
     * segment, and each overlap goes through rest-time removal.
     */
    @Override
    public double computeAttendanceDuration(Map<String, Object> arg) {
        List<ClockPointDTO> clcokInTimeData = (List<ClockPointDTO>) arg.get("clcokInTimeData");
        List<Map<String, Object>> scheduleResult = (List<Map<String, Object>>) arg.get("scheduleResult");
        String analysisDate = Util.null2String(arg.get("analysisDate"));
        // Only segments whose bdlx is the work-time key take part; scheduleResult and
        // clcokInTimeData must both be non-null.
        List<Map<String, Object>> workScheduleList = scheduleResult.stream()
                .filter(e -> ClassSegmentTypeEnum.WORK_TIME.getKey().equals(e.get("bdlx"))).collect(Collectors.toList());
        double duration = 0;
        //上班卡与下班卡配对，计算其间落在工作时段内的分钟数
        String startTime = null;
        for (ClockPointDTO point : clcokInTimeData) {
            // Points not marked for recording are skipped entirely, so they neither open nor close
            // a pair.
            if (!point.isRecord()) {
                continue;
            }
            Map<String, Object> clockTime = point.getClockTime();
            if (ClockPointEnum.START.equals(point.getPointType())) {
                // A pair starts at the later of the class time and the punch, so arriving early
                // counts from the shift time: class 09:00 with a punch at 08:50 starts at 09:00. A
                // second START before any END is ignored, and the first start stays.
                if (startTime == null && clockTime != null) {
                    startTime = later(point.getClassTime(), clockTime.get("signdate") + " " + clockTime.get("signtime"));
                }
            } else if (ClockPointEnum.END.equals(point.getPointType()) && startTime != null) {
                if (clockTime != null) {
                    // The pair ends at the earlier of the class time and the punch, so staying
                    // late adds nothing: class 18:00 with a punch at 17:30 ends at 17:30.
                    String endTime = earlier(point.getClassTime(), clockTime.get("signdate") + " " + clockTime.get("signtime"));
                    for (Map<String, Object> workSchedule : workScheduleList) {
                        String kssj = later(startTime, Utils.getkssjTime(workSchedule, analysisDate));
                        String jssj = earlier(endTime, Utils.getjssjTime(workSchedule, analysisDate));
                        // Only a positive overlap counts. For example, 09:00–17:30 against the
                        // segments 09:00–12:00 and 13:00–18:00 gives the overlaps 09:00–12:00 and
                        // 13:00–17:30, and each goes to Utils.removeRestTime.
                        if (DateUtil.getTime(kssj).compareTo(DateUtil.getTime(jssj)) < 0) {
                            duration += Utils.removeRestTime(kssj, jssj, scheduleResult, analysisDate);
                        }
                    }
                }
                // The pair is closed even when the END point has no punch, so the open start is
                // dropped and nothing is added.
                startTime = null;
            }
        }
        return duration;
    }

    /**
     * 提前/退后打卡分钟数，为空时取60
     */
    private static int punchMinutes(Object minutes) {
        String value = Util.null2String(minutes);
        // A value that is not blank must be an integer, or Integer.valueOf throws.
        return "".equals(value) ? 60 : Integer.valueOf(value);
    }

    /**
     * On equal times the first argument is returned; both strings must parse with
     * DateUtil.getTime.
     */
    private static String later(String time1, String time2) {
        return DateUtil.getTime(time1).compareTo(DateUtil.getTime(time2)) >= 0 ? time1 : time2;
    }

    /**
     * On equal times the first argument is returned; both strings must parse with
     * DateUtil.getTime.
     */
    private static String earlier(String time1, String time2) {
        return DateUtil.getTime(time1).compareTo(DateUtil.getTime(time2)) <= 0 ? time1 : time2;
    }
}
