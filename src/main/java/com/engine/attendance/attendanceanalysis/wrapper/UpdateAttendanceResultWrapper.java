/*
 * Turns one user's analysed day into attendance result entries by handing each case to a dedicated
 * service and collecting what it returns. recordAbnormalClockIn matches each clock point to a
 * schedule segment by its time and asks for late, early-leave or missed-clock results.
 * recordAskForLeave and recordEvection work out a duration for each leave or trip row and pass the
 * abnormal list through the matching service, returning the list as the service gives it back, so
 * the output of one can feed the abnormalClockInList parameter of the other. recordNormal and
 * recordNoClass pick a day item from the date type; the remaining methods pass their params
 * straight to a service.
 */
package com.engine.attendance.attendanceanalysis.wrapper;

import com.engine.attendance.attendanceanalysis.dto.ClockPointDTO;
import com.engine.attendance.attendanceanalysis.service.AbnormalAttendanceService;
import com.engine.attendance.attendanceanalysis.service.AllowanceService;
import com.engine.attendance.attendanceanalysis.service.AskForLeaveService;
import com.engine.attendance.attendanceanalysis.service.ComprehensiveWorkingHourService;
import com.engine.attendance.attendanceanalysis.service.EvectionService;
import com.engine.attendance.attendanceanalysis.service.ForgetClockInService;
import com.engine.attendance.attendanceanalysis.service.UtilService;
import com.engine.attendance.attendanceanalysis.service.WorkOverTimeService;
import com.engine.attendance.attendanceanalysis.service.impl.AbnormalAttendanceServiceImpl;
import com.engine.attendance.attendanceanalysis.service.impl.AllowanceServiceImpl;
import com.engine.attendance.attendanceanalysis.service.impl.AskForLeaveServiceImpl;
import com.engine.attendance.attendanceanalysis.service.impl.ComprehensiveWorkingHourServiceImpl;
import com.engine.attendance.attendanceanalysis.service.impl.EvectionServiceImpl;
import com.engine.attendance.attendanceanalysis.service.impl.ForgetClockInServiceImpl;
import com.engine.attendance.attendanceanalysis.service.impl.UtilServiceImpl;
import com.engine.attendance.attendanceanalysis.service.impl.WorkOverTimeServiceImpl;
import com.engine.attendance.enums.AccountingUnitEnum;
import com.engine.attendance.enums.CheckBoxEnum;
import com.engine.attendance.enums.ClassSegmentTypeEnum;
import com.engine.attendance.enums.ClockPointEnum;
import com.engine.attendance.enums.DateTypeEnum;
import com.engine.attendance.enums.SystemItemEnum;
import com.engine.common.util.CommonUtil;
import com.engine.common.util.DateUtil;
import com.engine.common.util.ServiceUtil;
import com.engine.common.util.Utils;
import com.engine.core.impl.Service;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weaver.general.Util;

public class UpdateAttendanceResultWrapper extends Service {
    /**
     * Each service below is fetched once per wrapper instance through ServiceUtil.getService and
     * shared by all calls on that instance.
     */
    private static final Logger log = LoggerFactory.getLogger(UpdateAttendanceResultWrapper.class);
    private AbnormalAttendanceService abnormalAttendanceService = ServiceUtil.getService(AbnormalAttendanceServiceImpl.class);
    private ForgetClockInService forgetClockInService = ServiceUtil.getService(ForgetClockInServiceImpl.class);
    private AskForLeaveService askForLeaveService = ServiceUtil.getService(AskForLeaveServiceImpl.class);
    private EvectionService evectionService = ServiceUtil.getService(EvectionServiceImpl.class);
    private WorkOverTimeService workOverTimeService = ServiceUtil.getService(WorkOverTimeServiceImpl.class);
    private ComprehensiveWorkingHourService comprehensiveWorkingHourService = ServiceUtil.getService(ComprehensiveWorkingHourServiceImpl.class);
    private AllowanceService allowanceService = ServiceUtil.getService(AllowanceServiceImpl.class);
    private UtilService utilService = ServiceUtil.getService(UtilServiceImpl.class);

    /**
     * Walks the clock points in order and returns at most one log entry per point, each tagged
     * with pointTime, bdlx and the point's record flag.
     */
    public List<Map<String, Object>> recordAbnormalClockIn(Map<String, Object> params) {
        List<ClockPointDTO> clcokInTimeDataList = (List<ClockPointDTO>) params.get("clcokInTimeData");
        List<Map<String, Object>> attendanceItems = (List<Map<String, Object>>) params.get("attendanceItems");
        List<Map<String, Object>> scheduleResult = (List<Map<String, Object>>) params.get("scheduleResult");
        String analysisDate = Util.null2String(params.get("analysisDate"));
        String userId = Util.null2String(params.get("userId"));
        List<Map<String, Object>> askForLeaveList = (List<Map<String, Object>>) params.get("askForLeaveList");
        Map<String, Map<String, Object>> askForLeaveItems = (Map<String, Map<String, Object>>) params.get("askForLeaveItems");
        List<Map<String, Object>> evectionList = (List<Map<String, Object>>) params.get("evectionList");
        Map<String, Map<String, Object>> evectionItems = (Map<String, Map<String, Object>>) params.get("evectionItems");
        // Indexes schedule segments by their dtkssj and dtjssj strings so a point can find its
        // segment by time of day; when several segments share a time, get(0) later picks the first
        // in scheduleResult order.
        Map<String, List<Map<String, Object>>> startScheduleResult = scheduleResult.stream().collect(Collectors.groupingBy(e -> e.get("dtkssj").toString()));
        Map<String, List<Map<String, Object>>> endScheduleResult = scheduleResult.stream().collect(Collectors.groupingBy(e -> e.get("dtjssj").toString()));
        List<Map<String, Object>> resultList = Lists.newArrayList();//log结果
        for (ClockPointDTO clcokInTimedto : clcokInTimeDataList) {
            Map<String, Object> clcokInTimeData = clcokInTimedto.getClockTime();
            String pointTime = clcokInTimedto.getClassTime();
            ClockPointEnum pointType = clcokInTimedto.getPointType();//当前点类型
            ClockPointEnum timeType = clcokInTimedto.getTimeType();//当前时间类型

            boolean ifevectionOrAskLeave = false;
            // Points on leave or evection segments are flagged here because the segment lookup
            // below swaps start and end for them.
            if (ClassSegmentTypeEnum.ASK_FOR_LEAVE.getKey().equals(clcokInTimedto.getClassSegmentType()) ||
                    ClassSegmentTypeEnum.EVECTION.getKey().equals(clcokInTimedto.getClassSegmentType())) {
                ifevectionOrAskLeave = true;
            }
            Map<String, Object> classInfo = Maps.newHashMap();

            // The lookup key is the text after the first space of getClassTime, so a class time of
            // the form "<date> 09:00" looks up "09:00". No key means a NullPointerException.
            if (ClockPointEnum.START.equals(pointType) && !ifevectionOrAskLeave) {//开始节点，无请假或出差
                classInfo = startScheduleResult.get(pointTime.split(" ")[1]).get(0);
            } else if (ClockPointEnum.END.equals(pointType) && !ifevectionOrAskLeave) {//结束节点，无请假或出差
                classInfo = endScheduleResult.get(pointTime.split(" ")[1]).get(0);
            } else if (ClockPointEnum.START.equals(pointType) && ifevectionOrAskLeave) {//开始节点，有请假或出差
                // A START point inside a leave or evection segment is matched against dtjssj, the
                // segment whose end time equals this point. An END point in such a segment is
                // matched against dtkssj. If pointType is neither START nor END, classInfo stays
                // an empty map.
                classInfo = endScheduleResult.get(pointTime.split(" ")[1]).get(0);
            } else if (ClockPointEnum.END.equals(pointType) && ifevectionOrAskLeave) {//结束节点，有请假或出差
                classInfo = startScheduleResult.get(pointTime.split(" ")[1]).get(0);
            }
            // A point with a real time and clock data only produces an entry when it is a late
            // start or an early end. Other timed points, such as an on-time start, add nothing. A
            // point with an EMPTY time type or no clock data goes to the missed-clock branch.
            if (!ClockPointEnum.EMPTY.equals(timeType) && clcokInTimeData != null) {//非空打点  或当前处于开始节点晚到则继续计算，当前处于结束节点早退则继续计算
                if (ClockPointEnum.START.equals(pointType) && ClockPointEnum.AFTER.equals(timeType)) {//当前处于开始节点晚到则继续计算
                    //判断晚到
                    Map<String, Object> beLateParams = Maps.newHashMap();
                    beLateParams.put("classInfo", classInfo);
                    beLateParams.put("clcokInTimeData", clcokInTimeData);
                    beLateParams.put("attendanceItems", attendanceItems);
                    beLateParams.put("analysisDate", analysisDate);
                    beLateParams.put("userId", userId);
                    beLateParams.put("point", clcokInTimedto);
                    beLateParams.put("askForLeaveList", askForLeaveList);
                    beLateParams.put("askForLeaveItems", askForLeaveItems);
                    beLateParams.put("evectionList", evectionList);
                    beLateParams.put("evectionItems", evectionItems);
                    beLateParams.put("scheduleResult", scheduleResult);
                    log.info("beLateParams classInfo: [{}],clcokInTimeData:[{}]", classInfo, clcokInTimeData);
                    // Only the first map of the service's result is kept. It is changed in place
                    // before being added to resultList.
                    List<Map<String, Object>> ifBeLate = abnormalAttendanceService.beLate(beLateParams);//晚到,
                    if (ifBeLate.size() > 0) {
                        //记录日志
                        ifBeLate.get(0).put("pointTime", pointTime);
                        ifBeLate.get(0).put("bdlx", classInfo.get("bdlx"));
                        ifBeLate.get(0).put("record", clcokInTimedto.isRecord());
                        resultList.add(ifBeLate.get(0));
                    }
                } else if (ClockPointEnum.END.equals(pointType) && ClockPointEnum.BEFORE.equals(timeType)) {//当前处于结束节点早退则继续计算
                    Map<String, Object> leaveEarlyParams = Maps.newHashMap();
                    leaveEarlyParams.put("classInfo", classInfo);
                    leaveEarlyParams.put("clcokInTimeData", clcokInTimeData);
                    leaveEarlyParams.put("attendanceItems", attendanceItems);
                    leaveEarlyParams.put("analysisDate", analysisDate);
                    leaveEarlyParams.put("userId", userId);
                    leaveEarlyParams.put("point", clcokInTimedto);
                    leaveEarlyParams.put("askForLeaveList", askForLeaveList);
                    leaveEarlyParams.put("askForLeaveItems", askForLeaveItems);
                    leaveEarlyParams.put("evectionList", evectionList);
                    leaveEarlyParams.put("evectionItems", evectionItems);
                    leaveEarlyParams.put("scheduleResult", scheduleResult);
                    log.info("leaveEarlyParams classInfo: [{}],clcokInTimeData:[{}]", classInfo, clcokInTimeData);
                    List<Map<String, Object>> ifLeaveEarly = abnormalAttendanceService.leaveEarly(leaveEarlyParams);//早退
                    if (ifLeaveEarly.size() > 0) {
                        //记录日志
                        ifLeaveEarly.get(0).put("pointTime", pointTime);
                        ifLeaveEarly.get(0).put("bdlx", classInfo.get("bdlx"));
                        ifLeaveEarly.get(0).put("record", clcokInTimedto.isRecord());
                        resultList.add(ifLeaveEarly.get(0));
                    }
                }
            } else {//异常打点
                // Unlike the late and early-leave calls, the missed-clock call gets no leave or
                // evection lists or items.
                Map<String, Object> missCardParams = Maps.newHashMap();
                missCardParams.put("classInfo", classInfo);
                missCardParams.put("clcokInTimeData", clcokInTimeData);
                missCardParams.put("attendanceItems", attendanceItems);
                missCardParams.put("analysisDate", analysisDate);
                missCardParams.put("userId", userId);
                missCardParams.put("point", clcokInTimedto);
                missCardParams.put("scheduleResult", scheduleResult);
                log.info("missCardParams classInfo: [{}],clcokInTimeData:[{}]", classInfo, clcokInTimeData);
                List<Map<String, Object>> iforgetClockIn = forgetClockInService.forgetClockIn(missCardParams);//忘打卡
                if (iforgetClockIn.size() > 0) {
                    //记录日志
                    iforgetClockIn.get(0).put("pointTime", pointTime);
                    iforgetClockIn.get(0).put("bdlx", classInfo.get("bdlx"));
                    iforgetClockIn.get(0).put("record", clcokInTimedto.isRecord());
                    resultList.add(iforgetClockIn.get(0));
                }
            }
        }
        //记录日志
        log.info("abnormalClockInList : [{}]", resultList);
        return resultList;
    }

    /**
     * 记录加班
     */
    public List<Map<String, Object>> recordWorkOverTime(Map<String, Object> params) {
        // Passes params unchanged to the overtime service and returns its list as is.
        return workOverTimeService.recordWorkOverTime(params);
    }

    /**
     * Builds one resultList entry per leave row, keyed by its jqlx. Where abnormal points exist,
     * it also lets the leave service offset them. The returned map holds resultList, the latest
     * abnormalClockInList and every offset anomaly gathered across rows.
     */
    public Map<String, Object> recordAskForLeave(Map<String, Object> params) {
        Map<String, Map<String, Object>> askForLeaveItems = (Map<String, Map<String, Object>>) params.get("askForLeaveItems");
        String analysisDate = Util.null2String(params.get("analysisDate"));
        List<Map<String, Object>> scheduleResult = (List<Map<String, Object>>) params.get("scheduleResult");
        List<Map<String, Object>> askForLeaveList = (List<Map<String, Object>>) params.get("askForLeaveList");
        List<Map<String, Object>> abnormalClockInList = (List<Map<String, Object>>) params.get("abnormalClockInList");
        List<Map<String, Object>> offsetAskForLeaveAnomaly = Lists.newArrayList();
        Map<String, Object> map = Maps.newHashMap();
        List<Map<String, Object>> resultList = Lists.newArrayList();//log结果
        // Rows are handled in list order. Each service call replaces abnormalClockInList, so a
        // later row only sees anomalies that earlier rows did not offset.
        for (int i = 0; i < askForLeaveList.size(); i++) {
            Map<String, Object> resultMap = Maps.newHashMap();
            // The entry is added before any branch runs, so resultList always has one map per
            // leave row. A row that takes no duration branch keeps only its item.
            resultList.add(resultMap);
            resultMap.put("item", askForLeaveList.get(i).get("jqlx"));
            // These strings join date and time with a space. Concatenating a null part yields the
            // text "null", which is why the branch test below checks the raw kssj and jssj
            // separately.
            String kssj = askForLeaveList.get(i).get("ksrq") + " " + askForLeaveList.get(i).get("kssj");
            String jssj = askForLeaveList.get(i).get("jsrq") + " " + askForLeaveList.get(i).get("jssj");

            String btj = Util.null2String(askForLeaveList.get(i).get("btj"));//半天假
            String qjsc = Util.null2String(askForLeaveList.get(i).get("qjsc"));//请假时长
            // askForLeaveItems must hold an entry for every jqlx in the list. hsl must parse as a
            // double, and an empty or missing hsl throws NumberFormatException.
            Map<String, Object> askForLeaveItem = askForLeaveItems.get(askForLeaveList.get(i).get("jqlx"));//请假项目详情
            String zdycbcndfgzsd = Util.null2String(askForLeaveItem.get("zdycbcndfgzsd"));//是否扣除休息时间
            String tybcndbjlhbjs = Util.null2String(askForLeaveItem.get("tybcndbjlhbjs"));
            String zysd = Util.null2String(askForLeaveItem.get("zysd"));
            double hsl = Double.valueOf(Util.null2String(askForLeaveItem.get("hsl")));//核算量
            String hsdw = Util.null2String(askForLeaveItem.get("hsdw"));//核算单位
            // param is captured with the abnormal list as it stood when this row began. The same
            // map is passed to whichever service branch runs.
            Map<String, Object> param = Maps.newHashMap();
            param.put("abnormalClockInList", abnormalClockInList);
            param.put("zysd", zysd);
            param.put("scheduleResult", scheduleResult);
            param.put("analysisDate", analysisDate);
            double itemduration = 0;
            // Rows with both a start and an end time take the time-range path. It wins over the
            // half-day flag and the qjsc duration when all are present.
            if (!"".equals(Util.null2String(askForLeaveList.get(i).get("kssj"))) && !"".equals(Util.null2String(askForLeaveList.get(i).get("jssj")))) {
                //按时间段
                int timeMinutes = DateUtil.getBetWeenMinutes(kssj, jssj);
                if (CheckBoxEnum.CHECKED.getKey().equals(zdycbcndfgzsd)) {
                    // When zdycbcndfgzsd is checked, the plain minute span is replaced by the
                    // value Utils.removeRestTime computes from the schedule.
                    timeMinutes = Utils.removeRestTime(kssj, jssj, scheduleResult, analysisDate);
                }
                log.info("recordAskForLeave timeMinutes ：[{}] ,hsl:{},hsdw", timeMinutes, hsl, hsdw);
                // Minutes are turned into the item's accounting figure using its hsl and hsdw, and
                // stored as itemduration for this row.
                itemduration = Utils.getItemduration(hsl, hsdw, timeMinutes, AccountingUnitEnum.MINUTES);
                resultMap.put("itemduration", itemduration);
                param.put("kssj", kssj);
                param.put("jssj", jssj);
                // The leave service is only called while anomalies remain, so an empty list skips
                // offsetting entirely.
                if (abnormalClockInList.size() > 0) {
                    Map<String, Object> map1 = askForLeaveService.askForLeaveByTime(param);
                    abnormalClockInList = (List<Map<String, Object>>) map1.get("abnormalClockInList");
                    offsetAskForLeaveAnomaly.addAll((List<Map<String, Object>>) map1.get("offsetAskForLeaveAnomaly"));
                }
            } else if (CheckBoxEnum.CHECKED.getKey().equals(btj)) {//半天假

                // The half-day path records no itemduration, and abnormalClockInList is not
                // replaced here.
                askForLeaveService.askForLeaveByHalfDay(param);
            } else if (!"".equals(qjsc)) {//按请假时长
                // qjsc is read as hours and multiplied by 60 before intValue truncates. For
                // example, "1.5" gives 90 minutes and "0.01" gives 0.6, truncated to 0.
                itemduration = Utils.getItemduration(hsl, hsdw, Double.valueOf(Double.valueOf(qjsc) * 60).intValue(), AccountingUnitEnum.MINUTES);
                resultMap.put("itemduration", itemduration);
                // Only the duration path adds qjsc and tybcndbjlhbjs to param; the time-range path
                // adds kssj and jssj instead.
                param.put("qjsc", qjsc);
                param.put("tybcndbjlhbjs", tybcndbjlhbjs);
                if (abnormalClockInList.size() > 0) {
                    Map<String, Object> map1 = askForLeaveService.askForLeaveByDurationTime(param);
                    abnormalClockInList = (List<Map<String, Object>>) map1.get("abnormalClockInList");
                    offsetAskForLeaveAnomaly.addAll((List<Map<String, Object>>) map1.get("offsetAskForLeaveAnomaly"));
                }
            }
        }
        map.put("resultList", resultList);
        map.put("abnormalClockInList", abnormalClockInList);
        map.put("offsetAskForLeaveAnomaly", offsetAskForLeaveAnomaly);
        return map;
    }

    /**
     * Mirrors recordAskForLeave for trip rows, keyed by cclx, with btcc as the half-day flag and
     * ccsc as the duration. It returns resultList, the latest abnormalClockInList and
     * offsetEvectionAnomaly.
     */
    public Map<String, Object> recordEvection(Map<String, Object> params) {
        Map<String, Map<String, Object>> evectionItems = (Map<String, Map<String, Object>>) params.get("evectionItems");
        List<Map<String, Object>> scheduleResult = (List<Map<String, Object>>) params.get("scheduleResult");
        String analysisDate = Util.null2String(params.get("analysisDate"));
        List<Map<String, Object>> evectionList = (List<Map<String, Object>>) params.get("evectionList");
        List<Map<String, Object>> abnormalClockInList = (List<Map<String, Object>>) params.get("abnormalClockInList");
        List<Map<String, Object>> offsetEvectionAnomaly = Lists.newArrayList();
        Map<String, Object> map = Maps.newHashMap();
        List<Map<String, Object>> resultList = Lists.newArrayList();//log结果
        // Rows run in order, and each evection service call replaces abnormalClockInList for the
        // rows after it.
        for (int i = 0; i < evectionList.size(); i++) {
            Map<String, Object> resultMap = Maps.newHashMap();
            resultList.add(resultMap);
            resultMap.put("item", evectionList.get(i).get("cclx"));
            String kssj = evectionList.get(i).get("ksrq") + " " + evectionList.get(i).get("kssj");
            String jssj = evectionList.get(i).get("jsrq") + " " + evectionList.get(i).get("jssj");
            String btcc = Util.null2String(evectionList.get(i).get("btcc"));//半天出差
            String ccsc = Util.null2String(evectionList.get(i).get("ccsc"));//出差时长
            // evectionItems must contain every cclx present. An hsl that is empty or not numeric
            // throws NumberFormatException.
            Map<String, Object> evectionItem = evectionItems.get(evectionList.get(i).get("cclx"));//出差项目详情

            String zdycbcndfgzsd = Util.null2String(evectionItem.get("zdycbcndfgzsd"));//是否扣除休息时间
            String tybcndbjlhbjs = Util.null2String(evectionItem.get("tybcndbjlhbjs"));

            double hsl = Double.valueOf(Util.null2String(evectionItem.get("hsl")));//核算量
            String hsdw = Util.null2String(evectionItem.get("hsdw"));//核算单位
            String zysd = Util.null2String(evectionItem.get("zysd"));

            Map<String, Object> param = Maps.newHashMap();
            param.put("abnormalClockInList", abnormalClockInList);
            param.put("zysd", zysd);
            param.put("scheduleResult", scheduleResult);
            param.put("analysisDate", analysisDate);
            double itemduration = 0;
            // When both kssj and jssj are present, the time-range path is taken ahead of btcc and
            // ccsc.
            if (!"".equals(Util.null2String(evectionList.get(i).get("kssj"))) && !"".equals(Util.null2String(evectionList.get(i).get("jssj")))) {
                //按时间段
                int timeMinutes = DateUtil.getBetWeenMinutes(kssj, jssj);
                if (CheckBoxEnum.CHECKED.getKey().equals(zdycbcndfgzsd)) {
                    // When zdycbcndfgzsd is checked, the minutes come from Utils.removeRestTime
                    // instead of the raw span.
                    timeMinutes = Utils.removeRestTime(kssj, jssj, scheduleResult, analysisDate);
                }
                log.info("recordEvection timeMinutes ：[{}] ,hsl:{},hsdw", timeMinutes, hsl, hsdw);
                itemduration = Utils.getItemduration(hsl, hsdw, timeMinutes, AccountingUnitEnum.MINUTES);
                resultMap.put("itemduration", itemduration);
                param.put("kssj", kssj);
                param.put("jssj", jssj);
                // Offsetting only runs when at least one anomaly remains.
                if (abnormalClockInList.size() > 0) {
                    Map<String, Object> map1 = evectionService.evectionByTime(param);
                    abnormalClockInList = (List<Map<String, Object>>) map1.get("abnormalClockInList");
                    offsetEvectionAnomaly.addAll((List<Map<String, Object>>) map1.get("offsetEvectionAnomaly"));
                }
            } else if (CheckBoxEnum.CHECKED.getKey().equals(btcc)) {//半天出差
                // No itemduration is recorded and the abnormal list is kept unchanged on this
                // path.
                evectionService.evectionByHalfDay(param);
            } else if (!"".equals(ccsc)) {//按出差时长
                // ccsc is taken as hours: "2" becomes 120 minutes before conversion, and fractions
                // of a minute are dropped by intValue.
                itemduration = Utils.getItemduration(hsl, hsdw, Double.valueOf(Double.valueOf(ccsc) * 60).intValue(), AccountingUnitEnum.MINUTES);
                resultMap.put("itemduration", itemduration);
                param.put("ccsc", ccsc);
                param.put("tybcndbjlhbjs", tybcndbjlhbjs);
                if (abnormalClockInList.size() > 0) {
                    Map<String, Object> map1 = evectionService.evectionByDurationTime(param);
                    abnormalClockInList = (List<Map<String, Object>>) map1.get("abnormalClockInList");
                    offsetEvectionAnomaly.addAll((List<Map<String, Object>>) map1.get("offsetEvectionAnomaly"));
                }
            }
        }
        map.put("resultList", resultList);
        map.put("abnormalClockInList", abnormalClockInList);
        map.put("offsetEvectionAnomaly", offsetEvectionAnomaly);
        return map;
    }

    /**
     * 获取正常项目
     * 1、工作日、调班 项目：工作日
     * 2、节假日 项目：节假日
     * 3、公休日、调休日 项目：休息日
     */
    public List<Map<String, Object>> recordNormal(Map<String, Object> params) {
        // Only the first schedule row's rqlx decides the item, so scheduleResult must not be
        // empty.
        List<Map<String, Object>> scheduleResult = (List<Map<String, Object>>) params.get("scheduleResult");
        String analysisDate = Util.null2String(params.get("analysisDate"));
        String userId = Util.null2String(params.get("userId"));
        String rqlx = Util.null2String(scheduleResult.get(0).get("rqlx"));
        List<Map<String, Object>> resultList = Lists.newArrayList();

        Map<String, Object> normalParams = Maps.newHashMap();
        // Work days and CHANGECLASS days map to the WORK_DAY item. HOLIDAY days map to HOLIDAY,
        // and PUBLIC_RESTDAY or EXCHANGE_LEAVEDAY days map to REST_DAY.
        if (DateTypeEnum.WORK_DAY.getKey().equals(rqlx) || DateTypeEnum.CHANGECLASS.getKey().equals(rqlx)) {
            normalParams.put("item", SystemItemEnum.WORK_DAY.getKey());
        } else if (DateTypeEnum.HOLIDAY.getKey().equals(rqlx)) {
            normalParams.put("item", SystemItemEnum.HOLIDAY.getKey());
        } else if (DateTypeEnum.PUBLIC_RESTDAY.getKey().equals(rqlx) || DateTypeEnum.EXCHANGE_LEAVEDAY.getKey().equals(rqlx)) {
            normalParams.put("item", SystemItemEnum.REST_DAY.getKey());
        }
        // The list always holds exactly one map. If rqlx matches none of the checked types, that
        // map has no item key.
        resultList.add(normalParams);
        return resultList;
    }

    /**
     * 无班次
     */
    public boolean recordNoClass(Map<String, Object> params) {
        String analysisDate = Util.null2String(params.get("analysisDate"));
        String userId = Util.null2String(params.get("userId"));
        List<Map<String, Object>> workHourItems = (List<Map<String, Object>>) params.get("workHourItems");
        Map<String, Object> allowanceMap = (Map<String, Object>) params.get("allowanceMap");
        log.info("userId : {} ,analysisDate: {} have no class", userId, analysisDate);
        Map<String, Object> recordParam = Maps.newHashMap();
        recordParam.put("userId", userId);
        recordParam.put("analysisDate", analysisDate);
        // The empty recordData placed here is replaced at the put below by the single
        // NO_SCHEDULING entry.
        recordParam.put("recordData", Lists.newArrayList());
        String rqlx = "";
        try {
            // If the date type lookup throws, the value falls back to Utils.getDateType(userId),
            // which takes no analysisDate.
            rqlx = CommonUtil.getRqlx(userId, analysisDate);//日期类型
        } catch (Exception e) {
            log.error("recordNoClass exception : [{}]", e);
            rqlx = Utils.getDateType(userId);
        }
        recordParam.put("rqlx", rqlx);
        recordParam.put("classInfo", Lists.newArrayList());
        recordParam.put("recordDataTime", Maps.newHashMap());
        // No class is scheduled, so classInfo and recordDataTime are empty and attendanceDuration
        // is 0.
        recordParam.put("attendanceDuration", 0);
        recordParam.put("formmodeIdMap", Utils.getFormmodeIdMap());
        List<Map<String, Object>> recordDataList = Lists.newArrayList();
        recordDataList.add(new HashMap() {{
            put("item", SystemItemEnum.NO_SCHEDULING.getKey());
            // itemduration is the string "NULL", not a number or a Java null.
            put("itemduration", "NULL");
        }});
        recordParam.put("recordData", recordDataList);
        // allowanceMap must be non-null. Any non-null ifnotWork value records the day with cqzt
        // unchecked and stops before the date type and workHourItems checks.
        if (allowanceMap.get("ifnotWork") != null) {//不参与考勤
            recordParam.put("cqzt", CheckBoxEnum.UNCHECKED.getKey());
            utilService.recordItem(recordParam);
            return false;
        }

        // cqzt and sfxx are decided from the rqlx found above, before it may be recomputed for
        // workHourItems.
        if (!rqlx.equals(DateTypeEnum.WORK_DAY.getKey()) && !rqlx.equals(DateTypeEnum.CHANGECLASS.getKey())) {//不在出勤日
            recordParam.put("cqzt", CheckBoxEnum.UNCHECKED.getKey());
            recordParam.put("sfxx", CheckBoxEnum.CHECKED.getKey());
        } else {
            recordParam.put("cqzt", CheckBoxEnum.CHECKED.getKey());
        }

        if (workHourItems != null && workHourItems.size() > 0) {//存在综合工时
            String hsgsdrqlx = Util.null2String(workHourItems.get(0).get("hsgsdrqlx"));
            // rqlx is recomputed from analysisDate and the first item's qyrl. Only the first
            // workHourItems entry is used.
            rqlx = Utils.getDateType(analysisDate, Util.null2String(workHourItems.get(0).get("qyrl")));
            params.put("workHourItem", workHourItems.get(0));
            // hsgsdrqlx is treated as a comma-separated list of date types. When it contains the
            // recomputed rqlx, the comprehensive working-hour service takes the original params,
            // now holding workHourItem, and recordParam is not written.
            if (CommonUtil.ifContainStr(hsgsdrqlx, rqlx, ",")) {//符合适用日类型
                comprehensiveWorkingHourService.excuteByWorkHour(params);
            } else {
                // When the date type does not apply, or there are no workHourItems, the
                // NO_SCHEDULING record built above is written through utilService.
                utilService.recordItem(recordParam);
            }
        } else {
            utilService.recordItem(recordParam);
        }
        return false;
    }

    /**
     * 考勤津贴处理
     */
    public Map<String, Object> allowanceHandle(Map<String, Object> params) {
        // Passes params unchanged to the allowance service and returns its map.
        return allowanceService.allowanceHandle(params);
    }

    /**
     * 剔除异常
     */
    public Map<String, Object> removeAbnormal(Map<String, Object> params) {
        // Also handled by the allowance service; params are passed through unchanged.
        return allowanceService.removeAbnormal(params);
    }

    public Map<String, Object> getAskForLeave(Map<String, Object> params) {
        // Passes params straight to the leave service and returns its result.
        return askForLeaveService.getAskForLeave(params);
    }

    public Map<String, Object> getEvection(Map<String, Object> params) {
        // Passes params straight to the evection service and returns its result.
        return evectionService.getEvection(params);
    }


}
