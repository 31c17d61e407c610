/*
 * Computes overtime for one employee on one analysis day. Each scheduled overtime segment is
 * matched to its overtime rule, timed from the clock records, reduced by lateness, early leave,
 * leave, business trips and meal time, then capped, converted and stored. recordWorkOverTime
 * drives the loop. removeAskForLeave, removeEvection and Utils.dinnerTime supply the deductions.
 * getWorkOverTimeResults loads the month's stored overtime, which getWorkDayTime, getWeekTime and
 * getMonthTime sum for the day, week and month caps; those records are loaded lazily and dropped
 * after each insert into uf_jcl_kq_jbjg. Each segment that reaches rule evaluation adds one
 * item/itemduration map to the result.
 */
package com.engine.attendance.attendanceanalysis.service.impl;

import com.engine.attendance.attendanceanalysis.cmd.item.WorkOvertimeItemCmd;
import com.engine.attendance.attendanceanalysis.dto.ClockPointDTO;
import com.engine.attendance.attendanceanalysis.service.WorkOverTimeService;
import com.engine.attendance.enums.AccountingUnitEnum;
import com.engine.attendance.enums.AttendanceItemTypeEnum;
import com.engine.attendance.enums.CheckBoxEnum;
import com.engine.attendance.enums.ClassSegmentTypeEnum;
import com.engine.attendance.enums.DateTypeEnum;
import com.engine.attendance.enums.DelayTypeEnum;
import com.engine.attendance.enums.WorkForTimeEnum;
import com.engine.common.util.DateUtil;
import com.engine.common.util.DbTools;
import com.engine.common.util.Utils;
import com.engine.core.impl.Service;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.util.Calendar;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weaver.general.TimeUtil;
import weaver.general.Util;

public class WorkOverTimeServiceImpl extends Service implements WorkOverTimeService {

    private static final Logger log = LoggerFactory.getLogger(WorkOverTimeServiceImpl.class);

    /**
     * Returns one map per overtime segment whose rule is found, holding the rule key and the
     * converted duration. A segment gets "0" when a required clock is missing, it falls below the
     * start threshold, or its net minutes are negative. Other segments also insert an overtime row
     * and, if configured, a forced-leave balance row. Segments of other types, or with no matching
     * rule, add nothing.
     */
    @Override
    public List<Map<String, Object>> recordWorkOverTime(Map<String, Object> params) {
        List<Map<String, Object>> attendanceItems = (List<Map<String, Object>>) params.get("attendanceItems");
        List<Map<String, Object>> scheduleResult = (List<Map<String, Object>>) params.get("scheduleResult");
        String analysisDate = Util.null2String(params.get("analysisDate")); // 分析日期
        List<Map<String, Object>> askForLeaveList = (List<Map<String, Object>>) params.get("askForLeaveList"); // 请假单明细数据
        Map<String, Map<String, Object>> askForLeaveItems = (Map<String, Map<String, Object>>) params.get("askForLeaveItems");
        List<Map<String, Object>> evectionList = (List<Map<String, Object>>) params.get("evectionList"); // 出差单明细数据
        Map<String, Map<String, Object>> evectionItems = (Map<String, Map<String, Object>>) params.get("evectionItems");
        List<ClockPointDTO> clcokInTimeDataList = (List<ClockPointDTO>) params.get("clcokInTimeData"); // 打卡数据
        List<Map<String, Object>> offsetAskForLeaveAnomaly = (List<Map<String, Object>>) params.get("offsetAskForLeaveAnomaly");
        List<Map<String, Object>> offsetEvectionAnomaly = (List<Map<String, Object>>) params.get("offsetEvectionAnomaly");
        List<Map<String, Object>> abnormalClockInList = (List<Map<String, Object>>) params.get("abnormalClockInList");
        List<Map<String, Object>> notRecordAbnormalClockInList = (List<Map<String, Object>>) params.get("notRecordAbnormalClockInList");
        // Appends into the caller's own abnormalClockInList, so the caller sees the merged list
        // and later lookups by pointTime cover both recorded and unrecorded anomalies.
        abnormalClockInList.addAll(notRecordAbnormalClockInList);

        // Leave and business-trip anomalies together mark clock points that are excused, so
        // lateness or early leave at those points is zeroed further down.
        List<Map<String, Object>> anomalyList = Lists.newArrayList();
        anomalyList.addAll(offsetEvectionAnomaly);
        anomalyList.addAll(offsetAskForLeaveAnomaly);
        Map<String, Map<String, Object>> clcokInTimeMap = Maps.newHashMap();
        // Null means the month's stored overtime has not been loaded yet. It is filled on first
        // need and reset to null after every insert.
        List<Map<String, Object>> workOverTimeResults = null;
        // 获取当月天数
        Calendar calendar = Calendar.getInstance();
        // Moves the calendar to day 1 of the analysis month so getActualMaximum yields that
        // month's length; February of a leap year gives 29. analysisDate must be at least
        // "yyyy-MM" with dash separators.
        calendar.set(Integer.valueOf(analysisDate.split("-")[0]), Integer.valueOf(analysisDate.split("-")[1]) - 1, 1);
        long diffdays = calendar.getActualMaximum(Calendar.DAY_OF_MONTH);

        // Indexes clock records by their scheduled class time so segment start and end times can
        // be looked up directly; if two points share a class time, the later one wins.
        for (ClockPointDTO clockPointDTO : clcokInTimeDataList) {
            Map<String, Object> clcokInTime = clockPointDTO.getClockTime();
            String pointTime = clockPointDTO.getClassTime();
            clcokInTimeMap.put(pointTime, clcokInTime);
        }
        String userId = Util.null2String(params.get("userId"));
        List<Map<String, Object>> resultLists = Lists.newArrayList();
        for (Map<String, Object> scheduleMap : scheduleResult) {
            String bdlx = Util.null2String(scheduleMap.get("bdlx"));
            String rqlx = Util.null2String(scheduleMap.get("rqlx"));
            Map<String, Object> getWorkOverTimeParam = Maps.newHashMap();
            Map<String, Object> workOverTimeItems = Maps.newHashMap(); // 设置一个考勤项 key 加班项 value 折算的加班时长
            // kssj and jssj are the segment's planned start and end. They must contain a space
            // between date and time, because the inserted row splits them on " ".
            String kssj = Utils.getkssjTime(scheduleMap, analysisDate);
            String jssj = Utils.getjssjTime(scheduleMap, analysisDate);
            String realityStartTime = "";
            String realityEndime = "";
            getWorkOverTimeParam.put("attendanceItems", attendanceItems);
            getWorkOverTimeParam.put("rqlx", scheduleMap.get("rqlx"));
            List<Map<String, Object>> workTimeItems = Lists.newArrayList();
            // ksdk and jsdk must be present in every segment map, since toString is called on them
            // directly. A checked value means a clock record is required at that end.
            String ksjbbxydk = scheduleMap.get("ksdk").toString();
            String jsjbbxydk = scheduleMap.get("jsdk").toString();
            // Only these four segment types are evaluated. The three command-based types ask
            // WorkOvertimeItemCmd for rules matching the date type and "workfor" value, while a
            // plan segment carries its rules in jblx.
            if (ClassSegmentTypeEnum.EXTENDED_OVERTIME.getKey().equals(bdlx)) { // 延点加班
                getWorkOverTimeParam.put("workfor", WorkForTimeEnum.DELAY_TO_WORK_OVERTIME.getKey());
                Map<String, Object> result = commandExecutor.execute(new WorkOvertimeItemCmd(getWorkOverTimeParam));
                workTimeItems = (List<Map<String, Object>>) result.get("attendanceItems");
            } else if (ClassSegmentTypeEnum.EARLY_OVERTIME.getKey().equals(bdlx)) { // 提前上班加班
                getWorkOverTimeParam.put("workfor", WorkForTimeEnum.EARLY_TO_WORK_OVERTIME.getKey());
                Map<String, Object> result = commandExecutor.execute(new WorkOvertimeItemCmd(getWorkOverTimeParam));
                workTimeItems = (List<Map<String, Object>>) result.get("attendanceItems");
            } else if (ClassSegmentTypeEnum.OVERTIME_PLAN.getKey().equals(bdlx)) { // 加班计划
                getWorkOverTimeParam.put("workfor", WorkForTimeEnum.PLAN_WORK_OVERTIME.getKey());
                workTimeItems = (List<Map<String, Object>>) scheduleMap.get("jblx");
            } else if (ClassSegmentTypeEnum.OVERTIME_IN_CLASS.getKey().equals(bdlx)) {// 班内加班
                getWorkOverTimeParam.put("workfor", WorkForTimeEnum.OVERTIME_IN_CLASS.getKey());
                Map<String, Object> result = commandExecutor.execute(new WorkOvertimeItemCmd(getWorkOverTimeParam));
                workTimeItems = (List<Map<String, Object>>) result.get("attendanceItems");
            } else {
                continue;
            }

            // Only the first returned rule is used below; an empty list skips the segment without
            // adding a result.
            if (workTimeItems.size() == 0) {// 不存在该加班项
                continue;
            }
            // edxss is the planned length in hours and must parse as a number. It is turned into
            // minutes before any adjustment.
            double jbsc = Double.valueOf(Util.null2String(scheduleMap.get("edxss")));
            String tqdkjrjb = Util.null2String(workTimeItems.get(0).get("tqdkjrjb"));
            String thdkjrjb = Util.null2String(workTimeItems.get(0).get("thdkjrjb"));
            String jbscbdccsqsc = Util.null2String(workTimeItems.get(0).get("jbscbdccsqsc"));
            String ccclfs = Util.null2String(workTimeItems.get(0).get("ccclfs"));
            String rzdjbxss = Util.null2String(workTimeItems.get(0).get("rzdjbxss"));
            String yzdjbxss = Util.null2String(workTimeItems.get(0).get("yzdjbxss"));
            String zzdjbxss = Util.null2String(workTimeItems.get(0).get("zzdjbxss"));
            String jbzdzjqye = Util.null2String(workTimeItems.get(0).get("jbzdzjqye"));
            String jbqsfzs = Util.null2String(workTimeItems.get(0).get("jbqsfzs"));
            String ccqszhdhsfzs = Util.null2String(workTimeItems.get(0).get("ccqszhdhsfzs"));
            // hsl and hsdw are the conversion ratio and unit used at the end to turn net minutes
            // into the stored duration. hsl must be numeric.
            double workOverTimeHsl = Double.valueOf(Util.null2String(workTimeItems.get(0).get("hsl")));
            String workOverTimeHsdw = Util.null2String(workTimeItems.get(0).get("hsdw"));
            // A blank grace threshold becomes "0", so the non-empty checks further down always
            // pass and a zero threshold ignores no lateness.
            String jbwdhlfzs = Util.null2String(workTimeItems.get(0).get("jbwdhlfzs")).equals("") ? "0" : Util.null2String(workTimeItems.get(0).get("jbwdhlfzs"));
            String jbzzhlfzs = Util.null2String(workTimeItems.get(0).get("jbzzhlfzs")).equals("") ? "0" : Util.null2String(workTimeItems.get(0).get("jbzzhlfzs"));
            //开始时间签到判断
            if (CheckBoxEnum.CHECKED.getKey().equals(ksjbbxydk)) {
                // With a required start clock and no record at kssj, the segment is reported with
                // duration "0" and skips every later step, including the insert.
                Map<String, Object> clcokInTimeData = clcokInTimeMap.get(kssj);
                if (clcokInTimeData == null) {
                    log.info("加班开始时间漏卡: {},clcokInTimeData:{}", kssj, clcokInTimeMap);
                    workOverTimeItems.put("item", workTimeItems.get(0).get("key"));
                    workOverTimeItems.put("itemduration", "0");
                    resultLists.add(workOverTimeItems);
                    continue;
                }
                String hourTime = clcokInTimeData.get("signtime").toString();
                // Drops seconds so the sign time compares with kssj at minute precision, e.g.
                // "08:59:30" becomes "08:59".
                if (hourTime.length() > 5) {
                    hourTime = hourTime.substring(0, 5);
                }
                String signTime = clcokInTimeData.get("signdate") + " " + hourTime;
                realityStartTime = signTime;
            } else {
                // 默认
                realityStartTime = kssj;
            }
            //结束时间签到判断
            if (CheckBoxEnum.CHECKED.getKey().equals(jsjbbxydk)) {
                // Same missing-clock rule as for the start, applied at the planned end jssj.
                Map<String, Object> clcokInTimeData = clcokInTimeMap.get(jssj);
                if (clcokInTimeData == null) {
                    log.info("加班结束时间漏卡: {},clcokInTimeData:{}", jssj, clcokInTimeMap);
                    workOverTimeItems.put("item", workTimeItems.get(0).get("key"));
                    workOverTimeItems.put("itemduration", "0");
                    resultLists.add(workOverTimeItems);
                    continue;
                }
                String hourTime = clcokInTimeData.get("signtime").toString();
                if (hourTime.length() > 5) {
                    hourTime = hourTime.substring(0, 5);
                }
                String signTime = clcokInTimeData.get("signdate") + " " + hourTime;
                realityEndime = signTime;
            } else {
                // 默认
                realityEndime = jssj;
            }

            jbsc = jbsc * 60; //计划加班时长

            // 如果提前加班计入加班时长
            if (CheckBoxEnum.CHECKED.getKey().equals(tqdkjrjb)) {
                // Early clock-in time is only added when tqdkjrjb is checked. Example: planned
                // start 18:00, actual 17:40 adds 20 minutes to jbsc.
                if (DateUtil.getTime(realityStartTime).compareTo(DateUtil.getTime(kssj)) < 0) {
                    jbsc += DateUtil.getBetWeenMinutes(realityStartTime, kssj);
                }
            }
            // 如果推后的直接计入到加班时长
            if (CheckBoxEnum.CHECKED.getKey().equals(thdkjrjb)) {
                // Staying past the planned end adds the extra minutes only when thdkjrjb is
                // checked. Example: planned end 21:00, actual 21:30 adds 30 minutes.
                if (DateUtil.getTime(realityEndime).compareTo(DateUtil.getTime(jssj)) > 0) {
                    jbsc += DateUtil.getBetWeenMinutes(jssj, realityEndime);
                }
            }

            // An anomaly already recorded at the planned start takes precedence over comparing
            // clock times. Every abnormal entry needs a non-null pointTime, since equals is called
            // on it.
            List<Map<String, Object>> beLateAbnormal = abnormalClockInList.stream().filter(e -> e.get("pointTime").equals(kssj)).collect(Collectors.toList());
            double beLateTime = 0;
            //迟到判断
            if (beLateAbnormal.size() > 0) { //开始时间存在异常
                String hsdw = Util.null2String(beLateAbnormal.get(0).get("hsdw"));
                String itemduration = Util.null2String(beLateAbnormal.get(0).get("itemduration"));
                AttendanceItemTypeEnum itemType = (AttendanceItemTypeEnum) beLateAbnormal.get(0).get("itemType");
                // A missed-card anomaly deducts the whole current jbsc, early-clock bonus
                // included, so the segment nets to zero or less before other deductions.
                if (itemType == AttendanceItemTypeEnum.MISSE_CARD) { // 异常为断卡项时整段加班不计
                    beLateTime = jbsc;
                } else {
                    // The anomaly duration is converted to minutes by its unit. DAY multiplies by
                    // the segment's edsc, HOUR by 60, MINUTES is taken as is, and ONCE deducts all
                    // of jbsc. An unlisted unit deducts nothing.
                    if (AccountingUnitEnum.DAY.getKey().equals(hsdw)) {
                        beLateTime = Integer.valueOf(scheduleMap.get("edsc").toString()) * Double.valueOf(itemduration);
                    } else if (AccountingUnitEnum.HOUR.getKey().equals(hsdw)) {
                        beLateTime = Double.valueOf(itemduration) * 60;
                    } else if (AccountingUnitEnum.MINUTES.getKey().equals(hsdw)) {
                        beLateTime = Double.valueOf(itemduration);
                    } else if (AccountingUnitEnum.ONCE.getKey().equals(hsdw)) {
                        beLateTime = jbsc;
                    }
                }
            } else { //无异常记录时按实际打卡判断
                // Without a recorded anomaly, lateness is the gap between planned and actual
                // start.
                if (DateUtil.getTime(realityStartTime).compareTo(DateUtil.getTime(kssj)) > 0) { //存在迟到
                    beLateTime = DateUtil.getBetWeenMinutes(kssj, realityStartTime);
                    List<Map<String, Object>> collect1 = anomalyList.stream().filter(e -> e.get("pointTime").equals(kssj)).collect(Collectors.toList());
                    if (!"".equals(jbwdhlfzs)) {
                        // Lateness under the threshold is ignored, but lateness at or over it is
                        // deducted in full. With a threshold of 10, 8 minutes late deducts 0 and
                        // 12 minutes late deducts 12.
                        if (beLateTime < Integer.valueOf(jbwdhlfzs)) {
                            beLateTime = 0;
                        }
                    }

                    // Coverage by leave or a business trip zeroes lateness regardless of the
                    // threshold.
                    if (collect1.size() > 0) { //开始时间被请假或出差覆盖
                        beLateTime = 0;
                    }
                }
            }


            // Mirrors the lateness logic for the planned end, using the end-time anomalies and the
            // jbzzhlfzs threshold.
            List<Map<String, Object>> leaveEarlyAbnormal = abnormalClockInList.stream().filter(e -> e.get("pointTime").equals(jssj)).collect(Collectors.toList());
            double leaveElaryTime = 0;
            if (leaveEarlyAbnormal.size() > 0) { //结束时间存在异常
                String hsdw = Util.null2String(leaveEarlyAbnormal.get(0).get("hsdw"));
                String itemduration = Util.null2String(leaveEarlyAbnormal.get(0).get("itemduration"));
                AttendanceItemTypeEnum itemType = (AttendanceItemTypeEnum) leaveEarlyAbnormal.get(0).get("itemType");
                if (itemType == AttendanceItemTypeEnum.MISSE_CARD) { // 异常为断卡项时整段加班不计
                    leaveElaryTime = jbsc;
                } else {
                    if (AccountingUnitEnum.DAY.getKey().equals(hsdw)) {
                        leaveElaryTime = Integer.valueOf(scheduleMap.get("edsc").toString()) * Double.valueOf(itemduration);
                    } else if (AccountingUnitEnum.HOUR.getKey().equals(hsdw)) {
                        leaveElaryTime = Double.valueOf(itemduration) * 60;
                    } else if (AccountingUnitEnum.MINUTES.getKey().equals(hsdw)) {
                        leaveElaryTime = Double.valueOf(itemduration);
                    } else if (AccountingUnitEnum.ONCE.getKey().equals(hsdw)) {
                        leaveElaryTime = jbsc;
                    }
                }
            } else { //无异常记录时按实际打卡判断
                // Early leave is the gap from the actual end back to the planned end, measured
                // only when no anomaly is recorded at jssj.
                if (DateUtil.getTime(realityEndime).compareTo(DateUtil.getTime(jssj)) < 0) { //存在早退
                    leaveElaryTime = DateUtil.getBetWeenMinutes(realityEndime, jssj);
                    List<Map<String, Object>> collect2 = anomalyList.stream().filter(e -> e.get("pointTime").equals(jssj)).collect(Collectors.toList());
                    if (!"".equals(jbzzhlfzs)) {
                        if (leaveElaryTime < Integer.valueOf(jbzzhlfzs)) {
                            leaveElaryTime = 0;
                        }
                    }
                    if (collect2.size() > 0) {
                        leaveElaryTime = 0;
                    }
                }
            }

            // 找到加班时间段内的请假
            int askForLeaveTime = removeAskForLeave(realityStartTime, realityEndime, Util.null2String(getWorkOverTimeParam.get("workfor")), bdlx, askForLeaveList, askForLeaveItems, offsetAskForLeaveAnomaly);
            // 找到加班时间段内的出差
            int evectionTime = removeEvection(realityStartTime, realityEndime, Util.null2String(getWorkOverTimeParam.get("workfor")), bdlx, evectionList, evectionItems, offsetEvectionAnomaly);
            // 找到加班时间段是否包括用餐时间并且设置了去掉用餐时间;
            int dinnerTime = Utils.dinnerTime(realityStartTime, realityEndime, scheduleResult, analysisDate);

            log.info("未扣减过的加班时长: {}", jbsc);
            log.info("beLateTime :[{}],leaveElaryTime :[{}],askForLeaveTime:[{}],evectionTime:[{}],dinnerTime:[{}]", beLateTime, leaveElaryTime, askForLeaveTime, evectionTime, dinnerTime);
            BigDecimal jbscbig = new BigDecimal(jbsc);
            // BigDecimal keeps the subtractions exact, and intValue then truncates toward zero.
            // Example: 120 planned, 15 late, 30 leave, 0 elsewhere gives 75.
            jbsc = jbscbig.subtract(new BigDecimal(beLateTime)).subtract(new BigDecimal(leaveElaryTime)).subtract(new BigDecimal(askForLeaveTime)).subtract(new BigDecimal(evectionTime)).subtract(new BigDecimal(dinnerTime)).intValue();
            log.info("最终加班时长 :[{}]", jbsc);
            // 开始计算加班
            if (!"".equals(jbqsfzs)) { //判断加班起算分钟是否存在
                // Below the start threshold the segment reports "0" and is not stored. Example:
                // threshold 30 with 25 net minutes.
                if (jbsc < Integer.valueOf(jbqsfzs)) { //判断加班时长是否小于加班起算分钟
                    workOverTimeItems.put("item", workTimeItems.get(0).get("key"));
                    workOverTimeItems.put("itemduration", "0");
                    resultLists.add(workOverTimeItems);
                    continue;
                } else if (jbsc >= Integer.valueOf(jbqsfzs)) { //判断加班时长是否不小于加班起算分钟

                    // Only the minutes beyond the threshold pass through Utils.getItemdurationDown
                    // with ccqszhdhsfzs as the ratio in minutes; the threshold itself is added
                    // back unchanged.
                    if (!"".equals(ccqszhdhsfzs)) { //存在超出起算后舍弃分钟
                        //清空不足加班起算后的分钟
                        jbsc = Double.valueOf(Utils.getItemdurationDown(Integer.valueOf(ccqszhdhsfzs), AccountingUnitEnum.MINUTES.getKey(), Double.valueOf(jbsc).intValue() - Integer.valueOf(jbqsfzs), AccountingUnitEnum.MINUTES)).intValue() + Integer.valueOf(jbqsfzs);
                    }
                }
            }

            // Deductions can exceed the segment, e.g. a missed-card anomaly at both ends. A
            // negative total is reported as "0" and not stored.
            if (jbsc < 0) { // 加班时长为负数则不计
                workOverTimeItems.put("item", workTimeItems.get(0).get("key"));
                workOverTimeItems.put("itemduration", "0");
                resultLists.add(workOverTimeItems);
                continue;
            }

            // Caps apply only when ccclfs is "2". The month's records are fetched at most once
            // between inserts, from day 1 to the last day computed above.
            if ("2".equals(ccclfs) && workOverTimeResults == null) {
                //获取当前日历月内已有的加班记录
                String startDate = analysisDate.split("-")[0] + "-" + analysisDate.split("-")[1] + "-01";
                String endDate = analysisDate.split("-")[0] + "-" + analysisDate.split("-")[1] + "-" + diffdays; //获取当月的天数
                workOverTimeResults = getWorkOverTimeResults(startDate, endDate, userId);
            }

            // The daily cap applies only on workdays. Stored sjjbsc values are summed and
            // multiplied by 60 as hours. Example: cap 3 hours (180), 120 already stored and 90 new
            // gives 210, so jbsc becomes 60.
            if ("2".equals(ccclfs) && !"".equals(rzdjbxss) && DateTypeEnum.WORK_DAY.getKey().equals(rqlx)) {
                //日最大加班时长上限  工作日
                double dayTime = getWorkDayTime(workOverTimeResults, analysisDate) * 60;
                double maxDayTime = Double.valueOf(rzdjbxss) * 60;
                double time = jbsc + dayTime;
                if (time > maxDayTime) {
                    jbsc = Math.max(0, maxDayTime - dayTime);
                }
            }

            // The weekly cap trims jbsc to whatever room is left, never below zero. It counts only
            // records in the loaded calendar month that fall inside the analysis date's week.
            if ("2".equals(ccclfs) && !"".equals(zzdjbxss)) {
                //最大周加班上限
                double weekTime = getWeekTime(workOverTimeResults, analysisDate) * 60;
                double maxWeekTime = Double.valueOf(zzdjbxss) * 60;
                double time = jbsc + weekTime;
                if (time > maxWeekTime) {
                    jbsc = Math.max(0, maxWeekTime - weekTime);
                }
            }

            // The monthly cap counts every record loaded for the month and applies on any date
            // type.
            if ("2".equals(ccclfs) && !"".equals(yzdjbxss)) {
                // 月加班上限
                double monthTime = getMonthTime(workOverTimeResults) * 60;
                double maxMonthTime = Double.valueOf(yzdjbxss) * 60;
                double time = jbsc + monthTime;
                if (time > maxMonthTime) {
                    jbsc = Math.max(0, maxMonthTime - monthTime);
                }
            }

            // 只能申请应加班的时间
            if (CheckBoxEnum.CHECKED.getKey().equals(jbscbdccsqsc)) {
                // When jbscbdccsqsc is checked, overtime never exceeds the planned edxss hours.
                // This runs after the caps, so the smallest limit wins.
                if (jbsc > Double.valueOf(Util.null2String(scheduleMap.get("edxss"))) * 60) {
                    jbsc = Double.valueOf(Util.null2String(scheduleMap.get("edxss"))) * 60;
                }
            }

            log.info("最终加班时长: {}", jbsc);

            workOverTimeItems.put("item", workTimeItems.get(0).get("key"));
            //根据转换率求实际加班时长
            double itemduration = Utils.getItemdurationDown(workOverTimeHsl, workOverTimeHsdw, Long.valueOf(Math.round(jbsc)).intValue(), AccountingUnitEnum.MINUTES);
            workOverTimeItems.put("itemduration", itemduration);
            Map<String, Object> insertParam = Maps.newHashMap();
            insertParam.put("jbry", userId);
            // Actual start and end are stored split into date and time parts, which relies on the
            // single space in the "date time" strings.
            insertParam.put("sjksrq", realityStartTime.split(" ")[0]);
            insertParam.put("sjkssj", realityStartTime.split(" ")[1]);
            insertParam.put("sjjsrq", realityEndime.split(" ")[0]);
            insertParam.put("sjjssj", realityEndime.split(" ")[1]);
            insertParam.put("sjjbsc", itemduration);
            insertParam.put("jbjgly", "4");
            insertParam.put("jblx", workTimeItems.get(0).get("id"));
            // The source id combines the user with the run's current date, not the analysis date.
            insertParam.put("lyid", userId + "-" + DateUtil.getCurrentDate());
            insertParam.put("zt", "1");
            // 插入记录进表单
            Utils.InsertFormTable("uf_jcl_kq_jbjg", insertParam, (Map<String, Object>) params.get("formmodeIdMap"));
            // 本次插入的加班也计入后续加班段的上限
            workOverTimeResults = null;

            // When jbzdzjqye is checked, the converted overtime also becomes a leave balance of
            // type zrdjb. Its effective date, end date and extended date come from the rule's
            // yesxrq, yekyzq and zdyqsc codes.
            if (CheckBoxEnum.CHECKED.getKey().equals(jbzdzjqye)) {
                // 增加强制休假时间
                Map<String, Object> insertHoliDayParam = Maps.newHashMap();
                insertHoliDayParam.put("ygid", userId);
                insertHoliDayParam.put("jqid", workTimeItems.get(0).get("zrdjb"));
                insertHoliDayParam.put("lyid", userId + "-" + DateUtil.getCurrentDate());
                String yesxrq = Util.null2String(workTimeItems.get(0).get("yesxrq"));
                if ("0".equals(yesxrq)/* 0每日 */) {
                    insertHoliDayParam.put("sxrq", DateUtil.lastMonth(analysisDate, DateUtil.yyyyMMdd) /* 当前日期的上个月月份日期 */);
                } else if ("1".equals(yesxrq)) { // 每月
                    insertHoliDayParam.put("sxrq", DateUtil.lastMonth(analysisDate)/* 当前日期的上个月 */ + "-01");
                } else if ("2".equals(yesxrq)) { // 每工作日
                    insertHoliDayParam.put("sxrq", DateUtil.AfterDay(analysisDate, 1));
                }
                // The end date jzrq is derived from sxrq, so sxrq must already have been set by
                // one of the yesxrq branches.
                String yekyzq = Util.null2String(workTimeItems.get(0).get("yekyzq"));
                if ("0".equals(yekyzq)/* 一个月 */) {
                    insertHoliDayParam.put("jzrq", DateUtil.nextMonth(insertHoliDayParam.get("sxrq").toString(), 1, DateUtil.yyyyMMdd));
                } else if ("1".equals(yekyzq)) { // 二个月
                    insertHoliDayParam.put("jzrq", DateUtil.nextMonth(insertHoliDayParam.get("sxrq").toString(), 2, DateUtil.yyyyMMdd));
                } else if ("2".equals(yekyzq)) { // 三个月
                    insertHoliDayParam.put("jzrq", DateUtil.nextMonth(insertHoliDayParam.get("sxrq").toString(), 3, DateUtil.yyyyMMdd));
                } else if ("3".equals(yekyzq)) { // 半年
                    insertHoliDayParam.put("jzrq", DateUtil.nextMonth(insertHoliDayParam.get("sxrq").toString(), 6, DateUtil.yyyyMMdd));
                } else if ("4".equals(yekyzq)) { // 一年
                    insertHoliDayParam.put("jzrq", DateUtil.nextMonth(insertHoliDayParam.get("sxrq").toString(), 12, DateUtil.yyyyMMdd));
                } else if ("5".equals(yekyzq)) { // 一季度
                    // Codes 5 and 6 delegate to the DateUtil quarter and half-year helpers on
                    // sxrq. Code 7 ends on the last day of sxrq's year, taking the year from its
                    // first dash-separated part.
                    insertHoliDayParam.put("jzrq", DateUtil.getCurrentQuarter(insertHoliDayParam.get("sxrq").toString()));
                } else if ("6".equals(yekyzq)) { // 半年度
                    insertHoliDayParam.put("jzrq", DateUtil.getCurrentHalfYear(insertHoliDayParam.get("sxrq").toString()));
                } else if ("7".equals(yekyzq)) { // 自然年
                    insertHoliDayParam.put("jzrq", insertHoliDayParam.get("sxrq").toString().split("-")[0] + "-12-31");
                }
                insertHoliDayParam.put("ktsc", itemduration);
                String zdyqsc = Util.null2String(workTimeItems.get(0).get("zdyqsc"));
                // The extended date is counted from jzrq. An unmatched zdyqsc leaves yqsxrq out of
                // the row.
                if (DelayTypeEnum.ONE_MONTH.getKey().equals(zdyqsc)) { // 一个月
                    insertHoliDayParam.put("yqsxrq", DateUtil.nextMonth(insertHoliDayParam.get("jzrq").toString(), 1, DateUtil.yyyyMMdd));
                } else if (DelayTypeEnum.TWO_MONTH.getKey().equals(zdyqsc)) { // 二个月
                    insertHoliDayParam.put("yqsxrq", DateUtil.nextMonth(insertHoliDayParam.get("jzrq").toString(), 2, DateUtil.yyyyMMdd));
                } else if (DelayTypeEnum.THREE_MONTH.getKey().equals(zdyqsc)) { // 三个月
                    insertHoliDayParam.put("yqsxrq", DateUtil.nextMonth(insertHoliDayParam.get("jzrq").toString(), 3, DateUtil.yyyyMMdd));
                } else if (DelayTypeEnum.HALF_YEAR.getKey().equals(zdyqsc)) { // 半年
                    insertHoliDayParam.put("yqsxrq", DateUtil.nextMonth(insertHoliDayParam.get("jzrq").toString(), 6, DateUtil.yyyyMMdd));
                } else if (DelayTypeEnum.ONE_YEAR.getKey().equals(zdyqsc)) { // 一年
                    insertHoliDayParam.put("yqsxrq", DateUtil.nextMonth(insertHoliDayParam.get("jzrq").toString(), 12, DateUtil.yyyyMMdd));
                }
                // 插入到强制休假明细表
                Utils.InsertFormTable("uf_jcl_kq_jqye", insertHoliDayParam, (Map<String, Object>) params.get("formmodeIdMap"));
            }

            // Reached only after the insert, so every stored segment appears once in the result
            // with its converted duration.
            resultLists.add(workOverTimeItems);
        }
        return resultLists;
    }

    /**
     * Returns the user's stored overtime rows that both start and end within the range. A row
     * crossing a range boundary is excluded.
     */
    public List<Map<String, Object>> getWorkOverTimeResults(String startDate, String endDate, String userId) {
        String sql = "select sjjbsc,sjksrq,sjjsrq from uf_jcl_kq_jbjg where jbry=? and sjksrq>=? and sjjsrq<=?";
        List<Map<String, Object>> dataList = DbTools.getSqlToList(sql, userId, startDate, endDate);
        return dataList;
    }

    /**
     * 根据已经插入的日志表数据汇总开始日期为指定日期的加班时长
     */
    public double getWorkDayTime(List<Map<String, Object>> dataList, String date) {
        // Matching is an exact string comparison, so sjksrq must use the same format as the
        // analysis date.
        List<Map<String, Object>> list = dataList.stream().filter(e -> {
            if (date.equals(e.get("sjksrq"))) {
                return true;
            }
            return false;
        }).collect(Collectors.toList());
        double totalHour = list.stream().mapToDouble(e -> Double.valueOf(e.get("sjjbsc").toString())).sum();
        return totalHour;
    }


    /**
     * Sums stored overtime whose start date lies in the date's week. A day value of 0 is treated
     * as 7, so the window runs from day 1 to day 7. Example: a date with day 3 starts 2 days
     * earlier and ends 4 days later.
     */
    public double getWeekTime(List<Map<String, Object>> dataList, String date) {
        int day = TimeUtil.getDayOfWeek(date);
        if (day == 0) {
            day = 7;
        }
        String startDate = DateUtil.beforeDay(date, day - 1);
        String endDate = DateUtil.AfterDay(date, 7 - day);
        List<Map<String, Object>> list = dataList.stream().filter(e -> {
            String sjksrq = Util.null2String(e.get("sjksrq"));
            if (DateUtil.getTime(sjksrq).compareTo(DateUtil.getTime(startDate)) >= 0 && DateUtil.getTime(sjksrq).compareTo(DateUtil.getTime(endDate)) <= 0) {
                return true;
            }
            return false;
        }).collect(Collectors.toList());
        double totalHour = list.stream().mapToDouble(e -> Double.valueOf(e.get("sjjbsc").toString())).sum();
        return totalHour;
    }

    /**
     * Sums every row passed in, so the month limit depends entirely on the range used by
     * getWorkOverTimeResults.
     */
    public double getMonthTime(List<Map<String, Object>> dataList) {
        double totalHour = dataList.stream().mapToDouble(e -> Double.valueOf(e.get("sjjbsc").toString())).sum();
        return totalHour;
    }

    /**
     * 计算加班时间段内需要扣除的请假时长
     */
    public int removeAskForLeave(String kssj, String jssj, String workFor, String bdlx, List<Map<String, Object>>
            askForLeaveList, Map<String, Map<String, Object>> askForLeaveItems, List<Map<String, Object>>
                                         offsetAskForLeaveAnomaly) {
        // Leave entries with both start and end times add whatever Utils.getStartAndEndTime
        // returns for the overtime window. Entries with only a duration share that duration by
        // anomaly counts.
        int employTime = 0;
        for (int i = 0; i < askForLeaveList.size(); i++) {
            String qjsc = Util.null2String(askForLeaveList.get(i).get("qjsc"));
            if (!"".equals(Util.null2String(askForLeaveList.get(i).get("kssj"))) && !"".equals(Util.null2String(askForLeaveList.get(i).get("jssj")))) { // 有起止时间
                employTime += Utils.getStartAndEndTime(kssj, jssj, askForLeaveList.get(i));
            } else if (!"".equals(qjsc) && offsetAskForLeaveAnomaly.size() > 0) { // 仅有时长，按异常占比分摊
                List<Map<String, Object>> list = offsetAskForLeaveAnomaly.stream().filter(e -> bdlx.equals(e.get("bdlx"))).collect(Collectors.toList());
                // The share is the fraction of leave anomalies with this segment's bdlx, times the
                // leave hours in minutes, rounded. Example: 1 of 4 anomalies with qjsc 2 gives
                // 0.25 × 120 = 30.
                employTime += Math.round((double) list.size() / (double) offsetAskForLeaveAnomaly.size() * Double.valueOf(qjsc) * 60);
            }
        }
        return employTime;
    }

    /**
     * 计算加班时间段内需要扣除的出差时长
     */
    public int removeEvection(String kssj, String jssj, String workFor, String bdlx, List<Map<String, Object>>
            evectionList, Map<String, Map<String, Object>> evectionItems, List<Map<String, Object>> offsetEvectionAnomaly) {
        // Applies the same two-way rule as removeAskForLeave to business-trip entries, reading
        // their ccsc hours instead of qjsc.
        int evectionTime = 0;
        for (int i = 0; i < evectionList.size(); i++) {
            String ccsc = Util.null2String(evectionList.get(i).get("ccsc"));
            if (!"".equals(Util.null2String(evectionList.get(i).get("kssj"))) && !"".equals(Util.null2String(evectionList.get(i).get("jssj")))) {// 有起止时间
                evectionTime += Utils.getStartAndEndTime(kssj, jssj, evectionList.get(i));
            } else if (!"".equals(ccsc) && offsetEvectionAnomaly.size() > 0) { // 仅有时长，按异常占比分摊
                List<Map<String, Object>> list = offsetEvectionAnomaly.stream().filter(e -> bdlx.equals(e.get("bdlx"))).collect(Collectors.toList());
                // Example: 2 of 2 trip anomalies share this bdlx and ccsc is 1.5, so the full 90
                // minutes is deducted.
                evectionTime += Math.round((double) list.size() / (double) offsetEvectionAnomaly.size() * Double.valueOf(ccsc) * 60);
            }
        }
        return evectionTime;
    }

}
