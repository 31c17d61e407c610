/*
 * Shared logic for leave and business-trip records, set up with a table, column names, a segment
 * type and result keys; the two static instances differ only in those strings. getBeAway loads one
 * person's records that cover the analysis date and resolves each record to its attendance item.
 * It then clips the part that falls on that day, marks whole-day cases and builds an extra
 * schedule segment aligned to the day's schedule. byTime, byDurationTime and byHalfDay split a
 * list of abnormal clock-ins into entries that remain and entries offset by a record, returned
 * under abnormalClockInList and the instance's offset key.
 */
package com.engine.attendance.attendanceanalysis.service.impl;

import com.engine.attendance.enums.AccountingUnitEnum;
import com.engine.attendance.enums.CheckBoxEnum;
import com.engine.attendance.enums.ClassBelongToEnum;
import com.engine.attendance.enums.ClassSegmentTypeEnum;
import com.engine.common.util.DateUtil;
import com.engine.common.util.DbTools;
import com.engine.common.util.Utils;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.Collections;
import java.util.Comparator;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weaver.general.Util;

/**
 * 请假与出差的共用处理（两者只有表名、字段名和结果key不同）
 */
class BeAwayHandler {

    private static final Logger log = LoggerFactory.getLogger(BeAwayHandler.class);

    /**
     * 请假
     */
    static final BeAwayHandler ASK_FOR_LEAVE = new BeAwayHandler("uf_jcl_kq_qjjl", "qjry", "jqlx", "btj", "qjsc",
            ClassSegmentTypeEnum.ASK_FOR_LEAVE.getKey(), "alldayVaction", "askForLeaveList", "askForLeaveItems",
            "askForLeaveSchedule", "offsetAskForLeaveAnomaly");

    /**
     * 出差
     */
    static final BeAwayHandler EVECTION = new BeAwayHandler("uf_jcl_kq_ccjl", "ccry", "cclx", "btcc", "ccsc",
            ClassSegmentTypeEnum.EVECTION.getKey(), "alldayEvection", "evectionList", "evectionItems",
            "evectionSchedule", "offsetEvectionAnomaly");

    /**
     * Together with the four column fields below, this shapes the record query in getBeAway.
     * typeColumn also drives getItems, and durationColumn is also the parameter key that
     * byDurationTime reads.
     */
    private final String table;
    private final String personColumn;
    private final String typeColumn;
    private final String halfDayColumn;
    private final String durationColumn;
    /**
     * Written as bdlx on each segment that buildSchedule creates.
     */
    private final String bdlx;
    /**
     * alldayKey, listKey, itemsKey and scheduleKey name entries of the getBeAway result; offsetKey
     * names the offset list built in result.
     */
    private final String alldayKey;
    private final String listKey;
    private final String itemsKey;
    private final String scheduleKey;
    private final String offsetKey;

    private BeAwayHandler(String table, String personColumn, String typeColumn, String halfDayColumn, String durationColumn,
                          String bdlx, String alldayKey, String listKey, String itemsKey, String scheduleKey, String offsetKey) {
        this.table = table;
        this.personColumn = personColumn;
        this.typeColumn = typeColumn;
        this.halfDayColumn = halfDayColumn;
        this.durationColumn = durationColumn;
        this.bdlx = bdlx;
        this.alldayKey = alldayKey;
        this.listKey = listKey;
        this.itemsKey = itemsKey;
        this.scheduleKey = scheduleKey;
        this.offsetKey = offsetKey;
    }

    /**
     * 当天的请假/出差记录、项目及班段
     */
    Map<String, Object> getBeAway(Map<String, Object> params) {
        String analysisDate = Util.null2String(params.get("analysisDate"));
        String userId = Util.null2String(params.get("userId"));
        // A missing schedule is treated as an empty one: the day then has no work window, and
        // buildSchedule adds no segments.
        List<Map<String, Object>> scheduleResult = (List<Map<String, Object>>) params.get("scheduleResult");
        if (scheduleResult == null) {
            scheduleResult = Lists.newArrayList();
        }
        // Selects records whose date range covers analysisDate (ksrq on or before it, jsrq on or
        // after it). The ordering keeps the output lists in start order.
        String sql = "select id," + typeColumn + ",ksrq,kssj,jsrq,jssj," + halfDayColumn + "," + durationColumn + " from " + table
                + " where " + personColumn + "=? and ksrq<=? and jsrq>=? order by ksrq,kssj,id";
        List<Map<String, Object>> dataList = DbTools.getSqlToList(sql, userId, analysisDate, analysisDate);
        Map<String, Map<String, Object>> items = getItems(dataList);

        //工作时段的开始和结束
        List<Map<String, Object>> workScheduleList = scheduleResult.stream()
                .filter(e -> ClassSegmentTypeEnum.WORK_TIME.getKey().equals(e.get("bdlx"))).collect(Collectors.toList());
        // The window runs from the first work segment's start to the last work segment's end, in
        // list order, so anything between work segments lies inside it.
        String workStart = workScheduleList.size() > 0 ? Utils.getkssjTime(workScheduleList.get(0), analysisDate) : "";
        String workEnd = workScheduleList.size() > 0 ? Utils.getjssjTime(workScheduleList.get(workScheduleList.size() - 1), analysisDate) : "";

        List<Map<String, Object>> beAwayList = Lists.newArrayList();
        List<Map<String, Object>> beAwaySchedule = Lists.newArrayList();
        List<Map<String, Object>> alldayList = Lists.newArrayList();
        for (Map<String, Object> data : dataList) {
            Map<String, Object> item = items.get(Util.null2String(data.get(typeColumn)));
            if (item == null) {
                log.warn("{} id:{} has no attendance item", table, data.get("id"));
                continue;
            }
            // The row is a shallow copy, so the clipping below does not change the entries of
            // dataList.
            Map<String, Object> row = Maps.newHashMap(data);
            String ksrq = Util.null2String(data.get("ksrq"));
            String kssj = Util.null2String(data.get("kssj"));
            String jsrq = Util.null2String(data.get("jsrq"));
            String jssj = Util.null2String(data.get("jssj"));
            boolean noTime = "".equals(kssj) && "".equals(jssj);
            //无时间、非半天、无时长的整天记录
            boolean wholeDay = noTime && !CheckBoxEnum.CHECKED.getKey().equals(Util.null2String(data.get(halfDayColumn)))
                    && "".equals(Util.null2String(data.get(durationColumn)));
            // Records with no times but a half-day flag or a duration pass through unclipped. They
            // get neither an all-day entry nor a segment.
            if (noTime && !wholeDay) {
                //半天或按时长
                beAwayList.add(row);
                continue;
            }
            //当天的部分：整天记录为当天工作时段（无排班为整天），跨天记录截取到当天工作时段内
            String dayStart = "".equals(workStart) ? analysisDate + " 00:00" : workStart;
            String dayEnd = "".equals(workEnd) ? DateUtil.AfterDay(analysisDate, 1L) + " 00:00" : workEnd;
            // When only one time is empty, an empty kssj means the start of ksrq, and an empty
            // jssj means the start of the day after jsrq.
            String partStart = wholeDay ? dayStart : ksrq + " " + ("".equals(kssj) ? "00:00" : kssj);
            String partEnd = wholeDay ? dayEnd : ("".equals(jssj) ? DateUtil.AfterDay(jsrq, 1L) + " 00:00" : jsrq + " " + jssj);
            // Example: the work window is D 09:00 to D 18:00 and a record runs from D-1 20:00 to
            // D+1 08:00. The record spans days, so it is clipped to D 09:00 to D 18:00. Records
            // that start and end on one day keep their own times, even outside the window.
            boolean spanDays = !wholeDay && !ksrq.equals(jsrq);
            if (spanDays) {
                partStart = compare(partStart, dayStart) >= 0 ? partStart : dayStart;
                partEnd = compare(partEnd, dayEnd) <= 0 ? partEnd : dayEnd;
            }
            // After clipping, a record that lies wholly outside the window, or only touches it,
            // has partStart at or after partEnd and is dropped; a same-day record with equal start
            // and end is dropped too.
            if (compare(partStart, partEnd) >= 0) {
                //当天没有需要计算的部分
                continue;
            }
            // A part counts as all-day when the record is whole-day or, when a work window exists,
            // covers that window from start to end. The clipped example above would add one
            // all-day entry.
            if (wholeDay || (!"".equals(workStart) && compare(partStart, workStart) <= 0 && compare(partEnd, workEnd) >= 0)) {
                Map<String, Object> allday = Maps.newHashMap();
                allday.put("item", item.get("key"));
                // Converts the day's minutes from dayMinutes into the item's unit using hsl and
                // hsdw. An empty hsl makes Double.valueOf throw.
                allday.put("itemduration", Utils.getItemduration(Double.valueOf(Util.null2String(item.get("hsl"))),
                        Util.null2String(item.get("hsdw")), dayMinutes(scheduleResult, workStart, workEnd, analysisDate), AccountingUnitEnum.MINUTES));
                alldayList.add(allday);
            }
            if (spanDays) {
                //跨天记录裁剪为当天部分
                row.put("ksrq", partStart.split(" ")[0]);
                row.put("kssj", partStart.split(" ")[1]);
                row.put("jsrq", partEnd.split(" ")[0]);
                row.put("jssj", partEnd.split(" ")[1]);
            }
            beAwayList.add(row);
            // The segment is built from partStart and partEnd, so a whole-day record yields a
            // segment that spans the work window.
            Map<String, Object> schedule = buildSchedule(partStart, partEnd, item, scheduleResult, analysisDate);
            if (schedule != null) {
                beAwaySchedule.add(schedule);
            }
        }
        Map<String, Object> resultMap = Maps.newHashMap();
        resultMap.put(listKey, beAwayList);
        resultMap.put(itemsKey, items);
        resultMap.put(scheduleKey, beAwaySchedule);
        // The all-day key is present only when at least one all-day entry exists, so callers find
        // it missing rather than empty.
        if (alldayList.size() > 0) {
            resultMap.put(alldayKey, alldayList);
        }
        return resultMap;
    }

    /**
     * 按时间段：时间点落在[kssj, jssj]内的异常被消除
     */
    Map<String, Object> byTime(Map<String, Object> param) {
        // abnormalClockInList must be present. Entries without pointTime always remain, and both
        // bounds are inclusive, so a clock-in exactly at kssj or jssj is offset.
        List<Map<String, Object>> abnormalClockInList = (List<Map<String, Object>>) param.get("abnormalClockInList");
        String kssj = Util.null2String(param.get("kssj"));
        String jssj = Util.null2String(param.get("jssj"));
        List<Map<String, Object>> remainList = Lists.newArrayList();
        List<Map<String, Object>> offsetList = Lists.newArrayList();
        for (Map<String, Object> abnormal : abnormalClockInList) {
            String pointTime = Util.null2String(abnormal.get("pointTime"));
            if (!"".equals(pointTime) && compare(pointTime, kssj) >= 0 && compare(pointTime, jssj) <= 0) {
                offsetList.add(abnormal);
            } else {
                remainList.add(abnormal);
            }
        }
        return result(remainList, offsetList);
    }

    /**
     * 按时长：按时间先后消除异常，直到异常分钟数超出时长
     */
    Map<String, Object> byDurationTime(Map<String, Object> param) {
        List<Map<String, Object>> abnormalClockInList = (List<Map<String, Object>>) param.get("abnormalClockInList");
        // The duration field is multiplied by 60, so 1.5 becomes a budget of 90 minutes. The value
        // must be numeric, or Double.valueOf throws.
        double maxMinutes = Double.valueOf(Util.null2String(param.get(durationColumn))) * 60;
        List<Map<String, Object>> sortedList = abnormalClockInList.stream()
                .sorted(Comparator.comparing(e -> Util.null2String(e.get("pointTime")))).collect(Collectors.toList());
        // Identity-based, so two abnormal entries with equal contents are counted separately. A
        // content-based set would match both and drop both from the remaining list.
        Set<Map<String, Object>> offsetSet = Collections.newSetFromMap(new IdentityHashMap<>());
        List<Map<String, Object>> offsetList = Lists.newArrayList();
        double usedMinutes = 0;
        for (Map<String, Object> abnormal : sortedList) {
            String betweenMinutes = Util.null2String(abnormal.get("betweenMinutes"));
            double minutes = "".equals(betweenMinutes) ? 0 : Double.valueOf(betweenMinutes);
            // Stops at the first entry that would exceed the budget, so later entries are not
            // tried even if they are smaller. Example: with a budget of 90 and entries of 60, 40
            // and 20 minutes in time order, only the first is offset.
            if (usedMinutes + minutes > maxMinutes) {
                break;
            }
            usedMinutes += minutes;
            offsetSet.add(abnormal);
            offsetList.add(abnormal);
        }
        // Remaining entries keep their original input order.
        List<Map<String, Object>> remainList = abnormalClockInList.stream().filter(e -> !offsetSet.contains(e)).collect(Collectors.toList());
        return result(Lists.newArrayList(remainList), offsetList);
    }

    /**
     * 半天：调用方不使用结果，异常原样返回
     */
    Map<String, Object> byHalfDay(Map<String, Object> param) {
        return result((List<Map<String, Object>>) param.get("abnormalClockInList"), Lists.newArrayList());
    }

    private Map<String, Object> result(List<Map<String, Object>> abnormalClockInList, List<Map<String, Object>> offsetList) {
        Map<String, Object> resultMap = Maps.newHashMap();
        resultMap.put("abnormalClockInList", abnormalClockInList);
        resultMap.put(offsetKey, offsetList);
        return resultMap;
    }

    /**
     * 记录对应的考勤项目：id -> 项目（含key）
     */
    private Map<String, Map<String, Object>> getItems(List<Map<String, Object>> dataList) {
        Map<String, Map<String, Object>> items = Maps.newHashMap();
        // Collects distinct non-empty item ids, so the IN list has one placeholder per id. With no
        // ids, no query is run.
        List<String> ids = dataList.stream().map(e -> Util.null2String(e.get(typeColumn))).filter(e -> !"".equals(e))
                .distinct().collect(Collectors.toList());
        if (ids.size() == 0) {
            return items;
        }
        String sql = "select * from uf_jcl_kq_kqxm where id in (" + String.join(",", Collections.nCopies(ids.size(), "?")) + ")";
        for (Map<String, Object> data : DbTools.getSqlToList(sql, ids.toArray())) {
            Map<String, Object> item = Maps.newHashMap(data);
            item.put("key", Util.null2String(data.get("id")));
            items.put(Util.null2String(data.get("id")), item);
        }
        return items;
    }

    /**
     * 全天时长：班次额定时长，为空时取工作时段分钟数
     */
    private static int dayMinutes(List<Map<String, Object>> scheduleResult, String workStart, String workEnd, String analysisDate) {
        // edsc is read from the first schedule entry only, and a fractional value is truncated;
        // for example, 450.9 gives 450.
        String edsc = scheduleResult.size() > 0 ? Util.null2String(scheduleResult.get(0).get("edsc")) : "";
        if (!"".equals(edsc)) {
            return Double.valueOf(edsc).intValue();
        }
        // With no edsc and no work window, the day counts as 0 minutes.
        return "".equals(workStart) ? 0 : Utils.removeRestTime(workStart, workEnd, scheduleResult, analysisDate);
    }

    /**
     * 请假/出差班段：边界向外对齐到排班班段的边界（异常分析按时间在排班中查找班段）,
     * 在当天排班中间的边界需要打卡
     */
    private Map<String, Object> buildSchedule(String partStart, String partEnd, Map<String, Object> item,
                                              List<Map<String, Object>> scheduleResult, String analysisDate) {
        if (scheduleResult.size() == 0) {
            return null;
        }
        List<String> startTimes = scheduleResult.stream().map(e -> Utils.getkssjTime(e, analysisDate)).collect(Collectors.toList());
        List<String> endTimes = scheduleResult.stream().map(e -> Utils.getjssjTime(e, analysisDate)).collect(Collectors.toList());
        String firstStart = startTimes.stream().reduce((a, b) -> compare(a, b) <= 0 ? a : b).get();
        String lastEnd = endTimes.stream().reduce((a, b) -> compare(a, b) >= 0 ? a : b).get();
        // A part that ends at firstStart or starts at lastEnd only touches the schedule and yields
        // no segment.
        if (compare(partStart, lastEnd) >= 0 || compare(partEnd, firstStart) <= 0) {
            //不在排班内
            return null;
        }
        // start becomes the latest segment start at or before partStart, and end below becomes the
        // earliest segment end at or after partEnd. Example: with segments 09:00–12:00 and
        // 13:00–18:00 on the analysis date and a part of 13:30–18:00, the result is 13:00–18:00,
        // so ksdk is checked and jsdk is not.
        String start = firstStart;
        for (String startTime : startTimes) {
            if (compare(startTime, partStart) <= 0 && compare(startTime, start) > 0) {
                start = startTime;
            }
        }
        String end = lastEnd;
        for (String endTime : endTimes) {
            if (compare(endTime, partEnd) >= 0 && compare(endTime, end) < 0) {
                end = endTime;
            }
        }
        String startDate = start.split(" ")[0];
        // Dates are compared as strings here: a start date before analysisDate gives YESTERDAY,
        // and one after it gives NEXTDAY.
        String gsrq = startDate.equals(analysisDate) ? ClassBelongToEnum.NOWDAY.getKey()
                : (startDate.compareTo(analysisDate) < 0 ? ClassBelongToEnum.YESTERDAY.getKey() : ClassBelongToEnum.NEXTDAY.getKey());
        String thfghlfzs = Util.null2String(item.get("thfghlfzs"));
        String tqlghlfzs = Util.null2String(item.get("tqlghlfzs"));

        Map<String, Object> schedule = Maps.newHashMap();
        schedule.put("bdlx", bdlx);
        schedule.put("dtkssj", start.split(" ")[1]);
        schedule.put("dtjssj", end.split(" ")[1]);
        schedule.put("gsrq", gsrq);
        //离开时打下班卡，返回时打上班卡
        schedule.put("ksdk", compare(start, firstStart) > 0 ? CheckBoxEnum.CHECKED.getKey() : CheckBoxEnum.UNCHECKED.getKey());
        schedule.put("jsdk", compare(end, lastEnd) < 0 ? CheckBoxEnum.CHECKED.getKey() : CheckBoxEnum.UNCHECKED.getKey());
        // Both clock windows are fixed at 60. The two values below default to 0 when the item
        // leaves them empty.
        schedule.put("tqdkfzs", "60");
        schedule.put("thdkfzs", "60");
        schedule.put("thfghlfzs", "".equals(thfghlfzs) ? "0" : thfghlfzs);
        schedule.put("tqlghlfzs", "".equals(tqlghlfzs) ? "0" : tqlghlfzs);
        return schedule;
    }

    /**
     * Orders two time strings by the values that DateUtil.getTime parses from them.
     */
    private static int compare(String time1, String time2) {
        return DateUtil.getTime(time1).compareTo(DateUtil.getTime(time2));
    }
}
