/*
 * Runs the attendance analysis for one user, one day at a time. It groups raw clock-in rows by
 * sign date, looks up scheduling results, and asks UtilService for each day's clock-in times. It
 * then passes them to analysis, which picks one outcome path for that date and records it.
 * attendanceAnalysis handles the previous day and then the day two days back.
 * attendanceAnalysisForApi handles one given date using a scheduling map the caller supplies. Both
 * store whatever analysis returns (a clock-time map, or null on early exits) in the shared
 * clockInTimeMap under the analysed date.
 */
package com.engine.attendance.attendanceanalysis.wrapper;

import com.engine.attendance.attendanceanalysis.dto.ClockPointDTO;
import com.engine.attendance.attendanceanalysis.service.ComprehensiveWorkingHourService;
import com.engine.attendance.attendanceanalysis.service.UtilService;
import com.engine.attendance.attendanceanalysis.service.impl.ComprehensiveWorkingHourServiceImpl;
import com.engine.attendance.attendanceanalysis.service.impl.UtilServiceImpl;
import com.engine.attendance.enums.CheckBoxEnum;
import com.engine.common.util.CommonUtil;
import com.engine.common.util.DateUtil;
import com.engine.common.util.ServiceUtil;
import com.engine.common.util.Utils;
import com.engine.core.impl.Service;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.time.ZoneOffset;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weaver.general.Util;

public class AttendanceAnalysisWrapper extends Service {

    private static final Logger log = LoggerFactory.getLogger(AttendanceAnalysisWrapper.class);

    /**
     * These services are fetched once when the wrapper is created and shared by every call on this
     * instance.
     */
    private UtilService utilService = ServiceUtil.getService(UtilServiceImpl.class);

    private UpdateAttendanceResultWrapper updateAttendanceResultWrapper = ServiceUtil.getService(UpdateAttendanceResultWrapper.class);

    private ComprehensiveWorkingHourService comprehensiveWorkingHourService = ServiceUtil.getService(ComprehensiveWorkingHourServiceImpl.class);

    /**
     * 考勤分析方法
     *
     * @param userId:考勤人员
     * @param dataList:原始数据
     * @param attendanceItems:考勤项目
     * @param workHourItems:综合工时项目
     * @param clockInTimeMap:变更之后的DATA
     */
    public void attendanceAnalysis(String userId, List<Map<String, Object>> dataList, List<Map<String,
            Object>> attendanceItems, List<Map<String, Object>> workHourItems, Map<String, Map<String, Object>> clockInTimeMap) {
        log.info("***********analysis userId:{} start***********", userId);
        log.info("clockInTimeDate : [{}]", dataList);
        // All dates are strings relative to today; the scheduling query spans four days back to
        // today, though only the days one and two back are analysed here.
        String beforeFourDayDate = DateUtil.getCurrentDateMinusDay(4);
        String beforeTwoDayDate = DateUtil.getCurrentDateMinusDay(2);
        String beforeOneDayDate = DateUtil.getCurrentDateMinusDay(1);
        String nowDate = DateUtil.getCurrentDate();

        Map<String, List<Map<String, Object>>> collect = Maps.newHashMap();
        // With a null or empty dataList the grouping stays an empty map rather than null, so later
        // lookups by date simply find nothing.
        if (dataList != null && dataList.size() > 0) {
            collect = dataList.stream().collect(Collectors.groupingBy(e -> Util.null2String(e.get("signdate"))));
        }

        //获取排班结果
        Map<String, Object> classesParamMap = Maps.newHashMap();
        // Query parameters for the scheduling lookup, restricted to this user through pbdx; the
        // values are passed through to getSchedulingInFormation unchanged.
        classesParamMap.put("tableName", "uf_pbjg");
        classesParamMap.put("startDate", beforeFourDayDate);
        classesParamMap.put("endDate", nowDate);
        classesParamMap.put("pblx", "0");
        classesParamMap.put("pbdx", userId);
        classesParamMap.put("current", "1");
        classesParamMap.put("pageSize", 10);
        classesParamMap.put("recurrence", 1);
        classesParamMap.put("attendanceItems", attendanceItems);
        Map<String, Object> schedulMap = utilService.getSchedulingInFormation(classesParamMap);
        // Scheduling rows keyed by date; a date with no entry yields null, which analysis treats
        // as having no schedule and sends to recordNoClass.
        Map<String, List<Map<String, Object>>> schedulingResultsMap = (Map<String, List<Map<String, Object>>>) schedulMap.get("schedulingResultsMap");

        Map<String, Object> getClockTimeParam = Maps.newHashMap();
        getClockTimeParam.put("date", beforeOneDayDate);
        getClockTimeParam.put("clockInTimeList", dataList);
        getClockTimeParam.put("clockInTimeCollect", collect);
        getClockTimeParam.put("schedulingResultCollect", schedulingResultsMap);
        // clockInTimeMap is passed by reference, so results stored into it by later puts are
        // visible to the next getClockInTime call that receives this same parameter map.
        getClockTimeParam.put("clockInTimeMap", clockInTimeMap);
        getClockTimeParam.put("userId", userId);
        log.info("getClockTimeParam : [{}]", getClockTimeParam);
        List<Map<String, Object>> beforeOneDayClockInTimeList = utilService.getClockInTime(getClockTimeParam);
        log.info("beforeOneDayClockInTimeList : [{}]", beforeOneDayClockInTimeList);
        //得到变更结果
        Map<String, Object> recordDataTime1 = analysis(userId, beforeOneDayDate, beforeOneDayClockInTimeList, schedulingResultsMap.get
                (beforeOneDayDate), attendanceItems, workHourItems);
        // Stored before the two-days-back lookup, so that lookup is handed a map that already
        // holds the previous day's result (possibly null).
        clockInTimeMap.put(beforeOneDayDate, recordDataTime1);

        //两天前的变更
        getClockTimeParam.put("date", beforeTwoDayDate);
        List<Map<String, Object>> beforeTwoDayClockInTimeList = utilService.getClockInTime(getClockTimeParam);
        log.info("beforeTwoDayClockInTimeList : [{}]", beforeTwoDayClockInTimeList);
        //得到变更结果
        Map<String, Object> recordDataTime2 = analysis(userId, beforeTwoDayDate, beforeTwoDayClockInTimeList, schedulingResultsMap.get
                (beforeTwoDayDate), attendanceItems, workHourItems);
        clockInTimeMap.put(beforeTwoDayDate, recordDataTime2);
    }

    /**
     * Single-date variant: schedulMap must hold a non-null schedulingResultsMap, because its
     * get(analysisDate) is called without a check.
     */
    public void attendanceAnalysisForApi(String userId, String analysisDate, List<Map<String, Object>> dataList, List<Map<String, Object>>
            attendanceItems, Map<String, Object> schedulMap, List<Map<String, Object>> workHourItems, Map<String, Map<String, Object>> clockInTimeMap) {
        log.info("***********analysis userId:{},analysisDate:{} start***********", userId, analysisDate);
        log.info("clockInTimeDate : [{}]", dataList);
        //按打卡日期分组
        Map<String, List<Map<String, Object>>> collect = Maps.newHashMap();
        if (dataList != null && dataList.size() > 0) {
            collect = dataList.stream().collect(Collectors.groupingBy(e -> Util.null2String(e.get("signdate"))));
        }
        Map<String, List<Map<String, Object>>> schedulingResultsMap = (Map<String, List<Map<String, Object>>>) schedulMap.get
                ("schedulingResultsMap");
        Map<String, Object> getClockTimeParam = Maps.newHashMap();
        getClockTimeParam.put("date", analysisDate);
        getClockTimeParam.put("clockInTimeList", dataList);
        getClockTimeParam.put("schedulingResultCollect", schedulingResultsMap);
        getClockTimeParam.put("clockInTimeMap", clockInTimeMap);
        getClockTimeParam.put("clockInTimeCollect", collect);
        getClockTimeParam.put("userId", userId);
        log.info("getClockTimeParam : [{}]", getClockTimeParam);
        List<Map<String, Object>> clockInTimeList = utilService.getClockInTime(getClockTimeParam);
        //得到变更结果
        Map<String, Object> recordDataTime = analysis(userId, analysisDate, clockInTimeList, schedulingResultsMap.get(analysisDate),
                attendanceItems, workHourItems);
        clockInTimeMap.put(analysisDate, recordDataTime);
    }

    /**
     * Computes one day's result and writes it through recordItem or a specialised recorder. It
     * returns the clock times to keep only on the full path. Every early exit returns null:
     * comprehensive working hours, no schedule, all-day leave, all-day evection, and the
     * no-clock-in allowance case.
     */
    public Map<String, Object> analysis(String userId, String analysisDate, List<Map<String, Object>> clockInTimeList,
                                        List<Map<String, Object>> scheduleResult, List<Map<String, Object>> attendanceItems,
                                        List<Map<String, Object>> workHourItems) {
        //未固化数据传递参数
        Map<String, Object> recordParam = Maps.newHashMap();
        // The form-mode id map feeds both the record parameters and the modeId looked up by key
        // uf_jcl_kq_cqjg.
        Map<String, String> formModeIdMap = Utils.getFormmodeIdMap();

        recordParam.put("userId", userId);
        recordParam.put("analysisDate", analysisDate);
        recordParam.put("classInfo", scheduleResult);
        recordParam.put("formmodeIdMap", formModeIdMap);
        // Starts at 0 and is only replaced at the allowance shortcut or after the full analysis,
        // so the all-day leave and evection records keep 0.
        recordParam.put("attendanceDuration", 0);
        recordParam.put("modeId", formModeIdMap.get("uf_jcl_kq_cqjg"));


        //综合工时计算参数
        Map<String, Object> workingHourparam = Maps.newHashMap();
        workingHourparam.put("clockInTimeCollect", clockInTimeList);
        workingHourparam.put("analysisDate", analysisDate);
        workingHourparam.put("userId", userId);
        workingHourparam.put("attendanceItems", attendanceItems);
        workingHourparam.put("scheduleResult", scheduleResult);
        //计算津贴
        Map<String, Object> allowanceMap = updateAttendanceResultWrapper.allowanceHandle(recordParam);

        // Only the first work-hour item is consulted; any further items are ignored here.
        if (workHourItems != null && workHourItems.size() > 0) {
            workingHourparam.put("workHourItem", workHourItems.get(0));
            String ifPriority = Util.null2String(workHourItems.get(0).get("hlpbyxsyzhgs"));
            String hsgsdrqlx = Util.null2String(workHourItems.get(0).get("hsgsdrqlx"));
            String rqlx = Utils.getDateType(analysisDate, Util.null2String(workHourItems.get(0).get("qyrl")));//当前日期的日期类型

            //应该进行综合工时计算
            if (CheckBoxEnum.CHECKED.getKey().equals(ifPriority) && CommonUtil.ifContainStr(hsgsdrqlx, rqlx, ",")) {
                comprehensiveWorkingHourService.excuteByWorkHour(workingHourparam);
                return null;
            }
        }
        //没有排班
        if (scheduleResult == null || scheduleResult.size() == 0) {
            Map<String, Object> params = Maps.newHashMap();
            params.put("userId", userId);
            params.put("analysisDate", analysisDate);
            params.put("clockInTimeCollect", clockInTimeList);
            params.put("modeId", formModeIdMap.get("uf_jcl_kq_cqjg"));
            params.put("workHourItems", workHourItems);
            params.put("attendanceItems", attendanceItems);
            params.put("allowanceMap", allowanceMap);
            updateAttendanceResultWrapper.recordNoClass(params);
            return null;
        }
        // The date type comes from the first schedule row; later code also reads edsc from that
        // row.
        recordParam.put("rqlx", scheduleResult.get(0).get("rqlx"));
        //补充请假出差数据
        List<Map<String, Object>> askForLeaveAndEvctionSchedule = Lists.newArrayList();

        //全天请假的处理流程
        Map<String, Object> askForLeaveDataMap = updateAttendanceResultWrapper.getAskForLeave(workingHourparam);
        // An all-day leave is recorded with cqzt unchecked and ends the analysis, so the evection
        // lookup never runs for that day.
        if (askForLeaveDataMap.get("alldayVaction") != null) {
            recordParam.put("cqzt", CheckBoxEnum.UNCHECKED.getKey());
            recordParam.put("recordData", askForLeaveDataMap.get("alldayVaction"));
            utilService.recordItem(recordParam);
            return null;
        }
        // askForLeaveSchedule must be a non-null list, since addAll on null throws.
        askForLeaveAndEvctionSchedule.addAll((List<Map<String, Object>>) askForLeaveDataMap.get("askForLeaveSchedule"));

        //全天出差的处理流程
        Map<String, Object> evectionDataMap = updateAttendanceResultWrapper.getEvection(workingHourparam);
        if (evectionDataMap.get("alldayEvection") != null) {
            recordParam.put("cqzt", CheckBoxEnum.UNCHECKED.getKey());
            recordParam.put("recordData", evectionDataMap.get("alldayEvection"));
            utilService.recordItem(recordParam);
            return null;
        }
        askForLeaveAndEvctionSchedule.addAll((List<Map<String, Object>>) evectionDataMap.get("evectionSchedule"));

        // Partial-day leave and evection segments are merged only when any exist, joining segments
        // whose end equals the next one's start.
        if (askForLeaveAndEvctionSchedule.size() > 0) {
            askForLeaveAndEvctionSchedule = mergeAskForLeaveAndEvctionSchedule(askForLeaveAndEvctionSchedule, analysisDate);
        }

        //得到要按序展示的打卡点
        Map<String, Object> clcokInTimeDataParam = Maps.newHashMap();
        clcokInTimeDataParam.put("analysisDate", analysisDate);
        clcokInTimeDataParam.put("scheduleResult", scheduleResult);
        clcokInTimeDataParam.put("clockInTimeList", clockInTimeList);
        clcokInTimeDataParam.put("askForLeaveAndEvctionSchedule", askForLeaveAndEvctionSchedule);
        // The clock-in points are built from schedule, raw clock-ins and the merged segments, and
        // are later reduced to the times returned to the caller.
        List<ClockPointDTO> clcokInTimeData = utilService.getClockInPointCmd(clcokInTimeDataParam);

        //需要分析的参数
        Map<String, Object> recordAbnormalParam = Maps.newHashMap();
        recordAbnormalParam.put("clcokInTimeData", clcokInTimeData);
        recordAbnormalParam.put("attendanceItems", attendanceItems);
        recordAbnormalParam.put("scheduleResult", scheduleResult);
        recordAbnormalParam.put("analysisDate", analysisDate);
        recordAbnormalParam.put("userId", userId);
        recordAbnormalParam.put("rqlx", scheduleResult.get(0).get("rqlx"));
        recordAbnormalParam.put("formmodeIdMap", formModeIdMap);

        log.info("recordAbnormalParam clcokInTimeList:{},attendanceItems size :{},scheduleResult :{},analysisDate:[{}]," +
                "userId:[{}],rqlx:[{}],modeId:[{}]", clcokInTimeData, attendanceItems.size(), scheduleResult,
                analysisDate, userId, scheduleResult.get(0).get("rqlx"), formModeIdMap.get("uf_jcl_kq_cqjg"));
        //补充请假出差按钟计时数据
        recordAbnormalParam.put("askForLeaveList", askForLeaveDataMap.get("askForLeaveList"));
        recordAbnormalParam.put("askForLeaveItems", askForLeaveDataMap.get("askForLeaveItems"));
        recordAbnormalParam.put("evectionList", evectionDataMap.get("evectionList"));
        recordAbnormalParam.put("evectionItems", evectionDataMap.get("evectionItems"));

        //获取异常考勤数据
        List<Map<String, Object>> abnormalClockInList = updateAttendanceResultWrapper.recordAbnormalClockIn(recordAbnormalParam);
        // Every entry must carry a non-null boolean under "record"; the cast and unboxing throw
        // otherwise. Entries are split into those to record and those kept only for reference.
        List<Map<String, Object>> needRecordAbnormalClockInList = abnormalClockInList.stream().filter(e -> (boolean) e.get("record"))
                .collect(Collectors.toList());
        List<Map<String, Object>> notRecordAbnormalClockInList = abnormalClockInList.stream().filter(e -> !(boolean) e.get
                ("record")).collect(Collectors.toList());
        // abnormalClockInList is overwritten step by step: record-only entries here, then what
        // remains after leave, then what remains after evection.
        recordAbnormalParam.put("abnormalClockInList", needRecordAbnormalClockInList);
        recordAbnormalParam.put("notRecordAbnormalClockInList", notRecordAbnormalClockInList);
        //计算是否有津贴
        String ifnotWork = Util.null2String(allowanceMap.get("ifnotWork"));
        //如果有津贴,那么判断什么津贴,若是不用打卡,则直接变更
        if (!"".equals(ifnotWork)) {
            recordParam.put("recordData", Lists.newArrayList());
            recordParam.put("recordDataTime", Maps.newHashMap());
            recordParam.put("attendanceDuration", scheduleResult.get(0).get("edsc").toString());
            recordParam.put("cqzt", CheckBoxEnum.UNCHECKED.getKey());
            utilService.recordItem(recordParam);
            return null;
        }
        // When a delayMinute is present, removeAbnormal is asked to clear abnormal entries using
        // the parameters already assembled, before leave offsets run.
        if (!"".equals(Util.null2String(allowanceMap.get("delayMinute")))) {
            recordAbnormalParam.put("delayMinute", allowanceMap.get("delayMinute"));
            updateAttendanceResultWrapper.removeAbnormal(recordAbnormalParam);
        }

        //去除被请假消除的异常
        Map<String, Object> vactionMap = updateAttendanceResultWrapper.recordAskForLeave(recordAbnormalParam);
        List<Map<String, Object>> abnormalClockInListByAskForLeave = (List<Map<String, Object>>) vactionMap.get
                ("abnormalClockInList");
        List<Map<String, Object>> vactionList = (List<Map<String, Object>>) vactionMap.get("resultList");
        recordAbnormalParam.put("offsetAskForLeaveAnomaly", vactionMap.get("offsetAskForLeaveAnomaly"));
        log.info("请假后消除的异常 : [{}]", vactionMap.get("offsetAskForLeaveAnomaly"));
        recordAbnormalParam.put("abnormalClockInList", abnormalClockInListByAskForLeave);

        //去除被出差消除的异常
        Map<String, Object> recordEvection = updateAttendanceResultWrapper.recordEvection(recordAbnormalParam);
        List<Map<String, Object>> abnormalClockInListByEvction = (List<Map<String, Object>>) recordEvection.get
                ("abnormalClockInList");
        List<Map<String, Object>> evectionResultList = (List<Map<String, Object>>) recordEvection
                .get("resultList");
        recordAbnormalParam.put("abnormalClockInList", abnormalClockInListByEvction);
        recordAbnormalParam.put("offsetEvectionAnomaly", recordEvection.get("offsetEvectionAnomaly"));
        log.info("出差外出后消除的异常 : [{}]", recordEvection.get("offsetEvectionAnomaly"));

        //加班处理
        List<Map<String, Object>> recordWorkOverTime = updateAttendanceResultWrapper.recordWorkOverTime(recordAbnormalParam);

        //计算出勤时长
        double attendanceDuration = utilService.computeAttendanceDuration(recordAbnormalParam);
        List<Map<String, Object>> recordData = Lists.newArrayList();
        recordData.addAll(vactionList);
        recordData.addAll(evectionResultList);
        // The evection result is filtered again on the record flag, so only entries marked for
        // recording count toward the status below.
        abnormalClockInListByEvction = abnormalClockInListByEvction.stream().filter(e -> (boolean) e.get
                ("record")).collect(Collectors.toList());
        recordData.addAll(abnormalClockInListByEvction);
        recordData.addAll(recordWorkOverTime);
        recordParam.put("recordData", recordData);
        // Only the clock points chosen by getNeedRecordClockInTime are kept as recordDataTime, and
        // this same map is what the method returns.
        recordParam.put("recordDataTime", utilService.getNeedRecordClockInTime(clcokInTimeData));
        recordParam.put("attendanceDuration", attendanceDuration);
        log.info("recordParam : {}", recordParam);
        // cqzt is checked when any recordable abnormal entry survives both offsets, e.g. one
        // uncovered late arrival; if all are offset by leave or evection it is unchecked.
        if (abnormalClockInListByEvction.size() > 0) {
            recordParam.put("cqzt", CheckBoxEnum.CHECKED.getKey());
        } else {
            recordParam.put("cqzt", CheckBoxEnum.UNCHECKED.getKey());
        }
        utilService.recordItem(recordParam);
        return (Map<String, Object>) recordParam.get("recordDataTime");
    }

    /**
     * 合并相邻排班时间
     *
     * @param askForLeaveAndEvctionSchedule
     * @param analysisDate
     * @return
     */
    public List<Map<String, Object>> mergeAskForLeaveAndEvctionSchedule(List<Map<String, Object>> askForLeaveAndEvctionSchedule,
                                                                        String analysisDate) {
        //按开始时间先后顺序排列
        askForLeaveAndEvctionSchedule = askForLeaveAndEvctionSchedule.stream().sorted(Comparator.comparing(e -> DateUtil.getTime
                (Utils.getkssjTime(e, analysisDate)).toInstant(ZoneOffset.of("+8")).toEpochMilli())).collect(Collectors.toList());
        // Segments are first sorted by start time, converted at UTC+8 to epoch millis. The sorted
        // result is a new list, but the maps inside are the caller's and are changed in place by
        // the merge.
        for (int i = 0; i < askForLeaveAndEvctionSchedule.size() - 1; i++) {
            // dtkssj and dtjssj must be non-null on every segment, since toString is called on
            // them; adjacency is an exact string match.
            String beforeDtkssj = askForLeaveAndEvctionSchedule.get(i).get("dtkssj").toString();
            String beforeDtjssj = askForLeaveAndEvctionSchedule.get(i).get("dtjssj").toString();
            for (int j = i + 1; j < askForLeaveAndEvctionSchedule.size(); j++) {
                String dtkssj = askForLeaveAndEvctionSchedule.get(j).get("dtkssj").toString();
                String dtjssj = askForLeaveAndEvctionSchedule.get(j).get("dtjssj").toString();
                //判断相邻
                if (beforeDtjssj.equals(dtkssj)) {
                    // The earlier segment takes over the later one's end and its jsdk and
                    // thfghlfzs values, and the later segment is dropped.
                    askForLeaveAndEvctionSchedule.get(i).put("dtjssj", dtjssj);
                    askForLeaveAndEvctionSchedule.get(i).put("jsdk", askForLeaveAndEvctionSchedule.get(j).get("jsdk"));
                    askForLeaveAndEvctionSchedule.get(i).put("thfghlfzs", askForLeaveAndEvctionSchedule.get(j).get("thfghlfzs"));
                    askForLeaveAndEvctionSchedule.remove(askForLeaveAndEvctionSchedule.get(j));
                    //合并后从当前段重新比较
                    i--;
                    break;
                }
            }
        }
        return askForLeaveAndEvctionSchedule;
    }

}
