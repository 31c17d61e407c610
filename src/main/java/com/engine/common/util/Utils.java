/*
 * Shared attendance calculations over modeling-form tables and shift schedules. Schedule segments
 * arrive as maps with dtkssj, dtjssj, gsrq and bdlx. getkssjTime and getjssjTime turn them into
 * absolute times, which overlapSegments and overlapMinutes intersect with a query interval to
 * subtract rest time or to measure dining or leave overlap. roundItemduration converts a duration
 * into an accounting unit and rounds it to a multiple of hsl; the remaining helpers look up
 * calendar day types, formmode ids for inserts and the punches nearest a time.
 */
package com.engine.common.util;

import com.engine.attendance.enums.AccountingUnitEnum;
import com.engine.attendance.enums.ClassBelongToEnum;
import com.engine.attendance.enums.ClassSegmentTypeEnum;
import com.engine.attendance.enums.ClockPointEnum;
import com.engine.attendance.enums.DateTypeEnum;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.math.NumberUtils;

import weaver.conn.RecordSet;
import weaver.general.Util;

public class Utils {
    /**
     * Segment-type codes grouped for membership tests: the overtime kinds, the rest kinds (dining
     * included) and the dining-only subset; REST_AND_DINE appears in both the rest and the dining
     * lists.
     */
    private static final List<String> OVERTIME_SEGMENTS = Arrays.asList(ClassSegmentTypeEnum.EXTENDED_OVERTIME.getKey(),
            ClassSegmentTypeEnum.EARLY_OVERTIME.getKey(), ClassSegmentTypeEnum.OVERTIME_PLAN.getKey(), ClassSegmentTypeEnum.OVERTIME_IN_CLASS.getKey());
    private static final List<String> REST_SEGMENTS = Arrays.asList(ClassSegmentTypeEnum.REST_AND_DINE.getKey(),
            ClassSegmentTypeEnum.REST_PERIOD.getKey(), ClassSegmentTypeEnum.DINING_PERIOD.getKey());
    private static final List<String> DINNER_SEGMENTS = Arrays.asList(ClassSegmentTypeEnum.REST_AND_DINE.getKey(),
            ClassSegmentTypeEnum.DINING_PERIOD.getKey());

    /**
     * 表名 → 建模模块id
     */
    public static Map<String, String> getFormmodeIdMap() {
        Map<String, String> formmodeIdMap = Maps.newHashMap();
        String sql = "select a.id, b.tablename from modeinfo a join workflow_bill b on a.formid = b.id";
        for (Map<String, Object> map : DbTools.getSqlToList(sql)) {
            // A table name shared by several modules keeps the id from the last row returned.
            formmodeIdMap.put(Util.null2String(map.get("tablename")), Util.null2String(map.get("id")));
        }
        return formmodeIdMap;
    }

    /**
     * 向建模表插入一条记录，formmodeid 取自 formmodeIdMap
     */
    public static void InsertFormTable(String table, Map<String, Object> data, Map<String, Object> formmodeIdMap) {
        // formmodeid comes first, then data's keys in iteration order; every value goes through
        // toText before binding.
        List<String> columns = Lists.newArrayList("formmodeid");
        List<Object> values = Lists.newArrayList(formmodeIdMap.get(table));
        for (Map.Entry<String, Object> entry : data.entrySet()) {
            columns.add(entry.getKey());
            values.add(toText(entry.getValue()));
        }
        // One placeholder per column: data with two entries gives three columns and "values
        // (?,?,?)".
        String sql = "insert into " + table + " (" + String.join(",", columns) + ") values (" + String.join(",", Collections.nCopies(columns.size(), "?")) + ")";
        new RecordSet().executeUpdate(sql, values.toArray());
    }

    /**
     * 数值按文本存放，整数不带小数（读取方用 Integer.valueOf 解析）；null 与 "NULL" 存为空
     */
    public static String toText(Object value) {
        String text = Util.null2String(value);
        if ("NULL".equals(text)) {
            return "";
        }
        // Parsable numbers are normalized, so "8.50" becomes "8.5" and "480.0" becomes "480";
        // toPlainString keeps stripTrailingZeros from producing "4.8E+2".
        return NumberUtils.isParsable(text) ? new BigDecimal(text).stripTrailingZeros().toPlainString() : text;
    }

    /**
     * 日期在企业日历 qyrl 中的日期类型，qyrl 为空取默认日历，未找到返回 ""
     */
    public static String getDateType(String date, String qyrl) {
        List<Map<String, Object>> dataList;
        // A null or blank qyrl selects the calendar flagged mrrl = 1; in both branches only the
        // first matching row's rqlx is used.
        if ("".equals(Util.null2String(qyrl))) {
            String sql = "select a.rqlx from uf_jcl_kq_rlxx a join uf_jcl_kq_rlmc b on a.rlmc = b.id where b.mrrl = 1 and a.rq = ?";
            dataList = DbTools.getSqlToList(sql, date);
        } else {
            dataList = DbTools.getSqlToList("select rqlx from uf_jcl_kq_rlxx where rlmc = ? and rq = ?", qyrl, date);
        }
        return dataList.size() > 0 ? Util.null2String(dataList.get(0).get("rqlx")) : "";
    }

    /**
     * 默认日历中今天的日期类型（调用方不传日期），未找到按工作日
     */
    public static String getDateType(String userId) {
        // userId does not affect the result, because the lookup uses today's date in the default
        // calendar.
        String rqlx = getDateType(DateUtil.getCurrentDate(), "");
        return "".equals(rqlx) ? DateTypeEnum.WORK_DAY.getKey() : rqlx;
    }

    /**
     * 班段开始时间：按归属日期偏移后的日期 + " " + dtkssj
     */
    public static String getkssjTime(Map<String, Object> schedule, String date) {
        return getStartDate(schedule, date) + " " + Util.null2String(schedule.get("dtkssj"));
    }

    /**
     * 班段结束时间：结束时间不晚于开始时间的为次日
     */
    public static String getjssjTime(Map<String, Object> schedule, String date) {
        String dtkssj = Util.null2String(schedule.get("dtkssj"));
        String dtjssj = Util.null2String(schedule.get("dtjssj"));
        String startDate = getStartDate(schedule, date);
        // The times are compared as text, which follows time order only for zero-padded HH:mm
        // values; an end at or before the start moves to the next day, so 22:00–06:00 ends on the
        // following day and 08:00–08:00 spans 24 hours.
        return (dtjssj.compareTo(dtkssj) <= 0 ? DateUtil.AfterDay(startDate, 1) : startDate) + " " + dtjssj;
    }

    /**
     * gsrq "0" moves the schedule date back one day and "2" moves it forward one day; any other
     * value, empty included, keeps the date.
     */
    private static String getStartDate(Map<String, Object> schedule, String date) {
        String gsrq = Util.null2String(schedule.get("gsrq"));
        if (ClassBelongToEnum.YESTERDAY.getKey().equals(gsrq)) {
            return DateUtil.beforeDay(date, 1);
        } else if (ClassBelongToEnum.NEXTDAY.getKey().equals(gsrq)) {
            return DateUtil.AfterDay(date, 1);
        }
        return date;
    }

    /**
     * 时间点前最近、后最近、同一分钟的打卡记录（按分钟比较），值为原打卡记录
     */
    public static Map<ClockPointEnum, Map<String, Object>> getNearestClcokInTimeCmd(String time, List<Map<String, Object>> clockInTimeList) {
        Map<ClockPointEnum, Map<String, Object>> result = Maps.newHashMap();
        if (clockInTimeList == null) {
            return result;
        }
        // The target and each punch are cut to the minute, so a punch at 08:00:30 counts as equal
        // to 08:00.
        LocalDateTime pointTime = DateUtil.getTime(time).truncatedTo(ChronoUnit.MINUTES);
        LocalDateTime beforeTime = null;
        LocalDateTime afterTime = null;
        for (Map<String, Object> clockInTime : clockInTimeList) {
            LocalDateTime signTime = DateUtil.getTime(clockInTime.get("signdate") + " " + clockInTime.get("signtime")).truncatedTo(ChronoUnit.MINUTES);
            int compare = signTime.compareTo(pointTime);
            // The first matching record in the list wins EQUAL; BEFORE keeps the latest earlier
            // punch and AFTER the earliest later punch, and strict comparisons keep the
            // earlier-listed record on a tie; a key with no match is absent from the map.
            if (compare == 0 && !result.containsKey(ClockPointEnum.EQUAL)) {
                result.put(ClockPointEnum.EQUAL, clockInTime);
            } else if (compare < 0 && (beforeTime == null || signTime.compareTo(beforeTime) > 0)) {
                beforeTime = signTime;
                result.put(ClockPointEnum.BEFORE, clockInTime);
            } else if (compare > 0 && (afterTime == null || signTime.compareTo(afterTime) < 0)) {
                afterTime = signTime;
                result.put(ClockPointEnum.AFTER, clockInTime);
            }
        }
        return result;
    }

    /**
     * [start,end] 的分钟数减去其中的休息、就餐时段（start 晚于 end 时为负数）
     */
    public static int removeRestTime(String start, String end, List<Map<String, Object>> scheduleResult, String analysisDate) {
        // Example: 08:00–17:00 with a 12:00–13:00 rest segment gives 540 − 60 = 480 minutes.
        return DateUtil.getBetWeenMinutes(start, end) - overlapSegments(start, end, scheduleResult, analysisDate, REST_SEGMENTS);
    }

    /**
     * [start,end] 与就餐时段重叠的分钟数
     */
    public static int dinnerTime(String start, String end, List<Map<String, Object>> scheduleResult, String analysisDate) {
        return overlapSegments(start, end, scheduleResult, analysisDate, DINNER_SEGMENTS);
    }

    /**
     * [start,end] 与请假/出差记录（ksrq kssj ~ jsrq jssj）重叠的分钟数
     */
    public static int getStartAndEndTime(String start, String end, Map<String, Object> data) {
        return overlapMinutes(start, end, data.get("ksrq") + " " + data.get("kssj"), data.get("jsrq") + " " + data.get("jssj"));
    }

    private static int overlapSegments(String start, String end, List<Map<String, Object>> scheduleResult, String analysisDate, List<String> segmentTypes) {
        int minutes = 0;
        for (Map<String, Object> schedule : scheduleResult) {
            // Only segments whose bdlx is in segmentTypes count, and the overlap is summed per
            // segment, so two listed segments covering the same minutes are both counted.
            if (segmentTypes.contains(Util.null2String(schedule.get("bdlx")))) {
                minutes += overlapMinutes(start, end, getkssjTime(schedule, analysisDate), getjssjTime(schedule, analysisDate));
            }
        }
        return minutes;
    }

    private static int overlapMinutes(String start, String end, String otherStart, String otherEnd) {
        // The overlap runs from the later start to the earlier end and is clamped at 0:
        // 09:00–10:00 against 11:00–12:00 gives 0, while 09:00–12:00 against 11:00–13:00 gives 60.
        String from = DateUtil.getTime(start).compareTo(DateUtil.getTime(otherStart)) >= 0 ? start : otherStart;
        String to = DateUtil.getTime(end).compareTo(DateUtil.getTime(otherEnd)) <= 0 ? end : otherEnd;
        return Math.max(DateUtil.getBetWeenMinutes(from, to), 0);
    }

    /**
     * 时长换算为核算单位后按核算量向上取整
     */
    public static double getItemduration(double hsl, String hsdw, int duration, AccountingUnitEnum durationUnit) {
        return roundItemduration(hsl, hsdw, duration, durationUnit, RoundingMode.CEILING);
    }

    /**
     * 时长换算为核算单位后按核算量向下取整
     */
    public static double getItemdurationDown(double hsl, String hsdw, int duration, AccountingUnitEnum durationUnit) {
        return roundItemduration(hsl, hsdw, duration, durationUnit, RoundingMode.FLOOR);
    }

    private static double roundItemduration(double hsl, String hsdw, int duration, AccountingUnitEnum durationUnit, RoundingMode roundingMode) {
        // 按次：有时长即为一次，计 hsl（hsl 未设置计 1）
        if (AccountingUnitEnum.ONCE.getKey().equals(hsdw)) {
            // Example: 30 minutes gives 1 when hsl is 0 and 2 when hsl is 2; a duration of zero or
            // less gives 0.
            return duration > 0 ? (hsl > 0 ? hsl : 1) : 0;
        }
        // The duration is converted to minutes by durationUnit, then divided by the minutes in one
        // hsdw unit at 10 decimal places; 90 minutes expressed in hours is 1.5.
        BigDecimal value = BigDecimal.valueOf(converTimeToMinute(duration, durationUnit.getKey()))
                .divide(BigDecimal.valueOf(unitMinutes(hsdw)), 10, RoundingMode.HALF_UP);
        // Without a positive step the converted value comes back unrounded.
        if (hsl <= 0) {
            return value.doubleValue();
        }
        BigDecimal step = BigDecimal.valueOf(hsl);
        // Rounds to a whole multiple of hsl: with hsl 0.5, 1.5 stays 1.5, while 1.7 gives 2.0
        // under CEILING and 1.5 under FLOOR.
        return value.divide(step, 0, roundingMode).multiply(step).doubleValue();
    }

    /**
     * 核算单位的时长换算为分钟
     */
    public static double converTimeToMinute(double value, String hsdw) {
        // value counts hsdw units, so 2 hours gives 120 minutes; an unknown code multiplies by 1.
        return value * unitMinutes(hsdw);
    }

    // 一个核算单位的分钟数：天按 8 小时，分钟和按次为 1
    private static int unitMinutes(String hsdw) {
        if (AccountingUnitEnum.DAY.getKey().equals(hsdw)) {
            return 480;
        } else if (AccountingUnitEnum.HOUR.getKey().equals(hsdw)) {
            return 60;
        }
        return 1;
    }

    public static double multiply(double a, double b) {
        // Going through BigDecimal.valueOf keeps the decimal digits as printed, so 0.1 × 3 gives
        // 0.3 rather than 0.30000000000000004.
        return BigDecimal.valueOf(a).multiply(BigDecimal.valueOf(b)).doubleValue();
    }

    /**
     * 过滤出排班信息：有班次的记录，每个班次日期取最后一条
     */
    public static List<Map<String, Object>> getSchedulingList(List<Map<String, Object>> list) {
        // The LinkedHashMap keeps the order in which each bcrq first appeared, while a later row
        // with the same bcrq replaces the stored row; rows with an empty bcxx are dropped.
        Map<String, Map<String, Object>> schedulingMap = Maps.newLinkedHashMap();
        for (Map<String, Object> map : list) {
            if (!"".equals(Util.null2String(map.get("bcxx")))) {
                schedulingMap.put(Util.null2String(map.get("bcrq")), map);
            }
        }
        return Lists.newArrayList(schedulingMap.values());
    }

    /**
     * True for the four overtime codes "5" to "8".
     */
    public static boolean ifOverTimeClassSegment(String bdlx) {
        return OVERTIME_SEGMENTS.contains(bdlx);
    }

    /**
     * True for codes "2", "3" and "4": rest-and-dine, rest and dining segments.
     */
    public static boolean ifRestClassSegment(String bdlx) {
        return REST_SEGMENTS.contains(bdlx);
    }
}
