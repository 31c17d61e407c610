/*
 * Computes late-arrival and early-departure attendance item records for one class segment of one
 * person on one analysis day. beLate and leaveEarly both read the same params map: class info,
 * punch data, clock point, exclusion-time results, and leave and trip data. Each measures the
 * minute gap between the segment boundary and the punch, then branches on the segment type bdlx.
 * In every branch it picks an item through commands run on the inherited commandExecutor, may
 * apply the whole-deduction rule, converts the minutes with the item's rate and unit, and adds at
 * most one result map. getBeLateItems and getBeEarlyItems hold the item fallback chain. The two
 * getEvectionAndAskFor methods match a leave or trip record by time and return its item config.
 */
package com.engine.attendance.attendanceanalysis.service.impl;

import com.engine.attendance.attendanceanalysis.cmd.item.AbsenteeismItemCmd;
import com.engine.attendance.attendanceanalysis.cmd.item.BeLateItemCmd;
import com.engine.attendance.attendanceanalysis.cmd.item.LeaveEarlyItemCmd;
import com.engine.attendance.attendanceanalysis.cmd.item.WorkOvertimeItemCmd;
import com.engine.attendance.attendanceanalysis.dto.ClockPointDTO;
import com.engine.attendance.attendanceanalysis.service.AbnormalAttendanceService;
import com.engine.attendance.enums.AccountingUnitEnum;
import com.engine.attendance.enums.AttendanceItemTypeEnum;
import com.engine.attendance.enums.CheckBoxEnum;
import com.engine.attendance.enums.ClassSegmentTypeEnum;
import com.engine.attendance.enums.SystemItemEnum;
import com.engine.attendance.enums.WorkForTimeEnum;
import com.engine.common.util.Utils;
import com.engine.core.impl.Service;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weaver.general.Util;

/**
 * Every item lookup runs a command through the commandExecutor inherited from Service. Each
 * command returns a map whose "attendanceItems" entry holds the matching item configurations, and
 * callers here only ever use the first of these.
 */
public class AbnormalAttendanceServiceImpl extends Service implements AbnormalAttendanceService {

    /**
     * Used by one debug line in the overtime branch of leaveEarly.
     */
    private final static Logger log = LoggerFactory.getLogger(AbnormalAttendanceServiceImpl.class);

    @Override
    public Map<String, Object> fullDayAbsenteeism(Map<String, Object> params) {
        return null;
    }

    /**
     * The lateness gap runs from the segment start, or the elastic time, to the punch. The list
     * comes back empty when bdlx matches none of the handled segment types, when no overtime item
     * is found, or when the gap does not pass a branch's ignore threshold.
     */
    @Override
    public List<Map<String, Object>> beLate(Map<String, Object> params) {
        // classInfo, clcokInTimeData and point are dereferenced on every call, so all three must
        // be present in params. The leave and trip lists and their item maps are read only in the
        // leave/evection branch.
        Map<String, Object> classInfo = (Map<String, Object>) params.get("classInfo");
        //打卡数据
        Map<String, Object> clcokInTimeData = (Map<String, Object>) params.get("clcokInTimeData");
        //考勤项目
        List<Map<String, Object>> attendanceItems = (List<Map<String, Object>>) params.get("attendanceItems");
        // bdlx is the segment type key. It is compared with ClassSegmentTypeEnum keys to choose
        // the work, overtime or absence branch.
        String bdlx = Util.null2String(classInfo.get("bdlx"));
        //打点时间
        ClockPointDTO clcokInTimedto = (ClockPointDTO) params.get("point");
        //分析日期
        String analysisDate = Util.null2String(params.get("analysisDate"));
        //排除时间计算结果
        List<Map<String, Object>> scheduleResult = (List<Map<String, Object>>) params.get("scheduleResult");
        //当前待分析人员id
        String userId = Util.null2String(params.get("userId"));
        //请假数据
        List<Map<String, Object>> askForLeaveList = (List<Map<String, Object>>) params.get("askForLeaveList");
        //请假考勤项目
        Map<String, Map<String, Object>> askForLeaveItems = (Map<String, Map<String, Object>>) params.get("askForLeaveItems");
        //出差数据
        List<Map<String, Object>> evectionList = (List<Map<String, Object>>) params.get("evectionList");
        //出差考勤项目
        Map<String, Map<String, Object>> evectionItems = (Map<String, Map<String, Object>>) params.get("evectionItems");
        //结果
        List<Map<String, Object>> resultList = Lists.newArrayList();

        //到岗时间
        String clockInTime = clcokInTimeData.get("signdate") + " " + clcokInTimeData.get("signtime");
        //班段开始时间
        String classStartTime = clcokInTimedto.getClassTime();

        //判断弹性时间是否存在，存在则取弹性时间
        if (null != clcokInTimedto.getElasticTime() && !"".equals(clcokInTimedto.getElasticTime())) {
            // A non-empty elastic time replaces the scheduled start, so lateness is measured from
            // it. For example, with class 09:00, elastic 09:30 and a punch at 09:40, the gap is
            // taken from 09:30 rather than 09:00.
            classStartTime = clcokInTimedto.getElasticTime();
        }
        //排除排除时间的分钟数
        int between = Utils.removeRestTime(classStartTime,clockInTime,scheduleResult,analysisDate);
        // between is the gap from removeRestTime with exclusion time taken out. lateParams is the
        // single request map that every item command in this call receives. It carries the item
        // list, the gap as time and the day type rqlx, and each branch adds its own workfor key
        // before any lookup runs.
        Map<String, Object> lateParams = Maps.newHashMap();
        lateParams.put("attendanceItems",attendanceItems);
        lateParams.put("time",between);
        lateParams.put("rqlx",classInfo.get("rqlx"));

        //工作类时段，可以直接使用打卡数据
        if(ClassSegmentTypeEnum.WORK_TIME.getKey().equals(bdlx)){
            // Work segments use WORK_TIME and resolve the item with the same three-step chain that
            // getBeLateItems holds, written out inline here.
            lateParams.put("workfor", WorkForTimeEnum.WORK_TIME.getKey());

            //判断考情扣款规则里设置的那个考勤项目在当前考勤项目里存在
            Map<String, Object> result = commandExecutor.execute(new BeLateItemCmd(lateParams));

            //存在于工作时间
            List<Map<String, Object>> workTimeBeLateItems = (List<Map<String, Object>>)result.get("attendanceItems");
            //如果不存在这里为空再从无排班类型中查找
            if(workTimeBeLateItems.size() == 0){
                // When no late item matches, the no-schedule item command is tried with the same
                // params, including the same time and workfor.
                Map<String, Object> judgeExist = commandExecutor.execute(new AbsenteeismItemCmd(lateParams));
                workTimeBeLateItems = (List<Map<String, Object>>)judgeExist.get("attendanceItems");
            }

            //如果再不存在则直接为缺勤(按整班次缺勤时间)
            if(workTimeBeLateItems.size() == 0){
                // The last fallback is the system missing-absenteeism item from attendanceItems.
                // The stream keeps the original map objects, so the three puts below write into
                // the caller's item configuration, and the values remain for any later use of that
                // list. get(0) requires that item to be in the list.
                workTimeBeLateItems = attendanceItems.stream().filter(e->SystemItemEnum.MISSING_ABSENTEEISM.getKey().equals(e.get("key"))).collect(Collectors.toList());
                //抵扣整班次时长，全部抵扣
                workTimeBeLateItems.get(0).put("kczgsc",CheckBoxEnum.CHECKED.getKey());
                //全部抵扣设置为1分钟，按1倍抵扣
                workTimeBeLateItems.get(0).put("qbkcsc","1");
                // With kczgsc checked and both qbkcsc and cckcbc set to 1, the deduction step
                // below raises a gap of 0 or 1 minute to exactly 1 minute.
                workTimeBeLateItems.get(0).put("cckcbc","1");
            }
            // hsl is parsed with Double.valueOf, so the chosen item must hold a numeric rate, or
            // NumberFormatException is thrown. qbkcsc and cckcbc are parsed the same way with
            // Integer.valueOf when kczgsc is checked.
            if(workTimeBeLateItems.size() > 0){
                Map<String, Object> saveWorkTimeBeLateParam = Maps.newHashMap();
                //核算率
                double hsl = Double.valueOf(Util.null2String(workTimeBeLateItems.get(0).get("hsl")));
                //核算单位
                String hsdw = Util.null2String(workTimeBeLateItems.get(0).get("hsdw"));
                //扣除整班次时长
                String kczgsc = Util.null2String(workTimeBeLateItems.get(0).get("kczgsc"));
                //勾选全部抵扣
                if (CheckBoxEnum.CHECKED.getKey().equals(kczgsc)) {
                    //全部抵扣时长
                    int qbkcsc = Integer.valueOf(Util.null2String(workTimeBeLateItems.get(0).get("qbkcsc")));
                    //超出抵扣部分
                    int cckcbc = Integer.valueOf(Util.null2String(workTimeBeLateItems.get(0).get("cckcbc")));
                    // This is the whole-deduction rule. A gap at or under qbkcsc is raised to
                    // qbkcsc; for example, with qbkcsc 30 a 12-minute gap becomes 30. A longer gap
                    // keeps qbkcsc and adds the excess after conversion.
                    if (between <= qbkcsc) {
                        between = qbkcsc;
                    } else {
                        int deductionDuration = between - qbkcsc;
                        // For example, with between 45 and qbkcsc 30, the 15-minute excess goes
                        // through getItemduration with cckcbc as the rate and minutes as both
                        // units. The integer part of the result is added to 30. between is
                        // overwritten here, so betweenMinutes records the deducted figure, not the
                        // raw gap.
                        between = Double.valueOf(Utils.getItemduration(cckcbc,AccountingUnitEnum.MINUTES.getKey(),deductionDuration,AccountingUnitEnum.MINUTES)).intValue() + qbkcsc;
                    }
                }

                //按核算率计算项目时长
                double hslDuration = Utils.getItemduration(hsl,hsdw,between,AccountingUnitEnum.MINUTES);

                // itemduration is the deducted minutes converted by the item's rate hsl and unit
                // hsdw. hsl, hsdw and kczgsc are also stored so that the figure can be traced
                // back.
                saveWorkTimeBeLateParam.put("item",workTimeBeLateItems.get(0).get("key"));
                saveWorkTimeBeLateParam.put("itemduration",hslDuration);
                saveWorkTimeBeLateParam.put("betweenMinutes",between);
                saveWorkTimeBeLateParam.put("itemType", AttendanceItemTypeEnum.LATE);
                saveWorkTimeBeLateParam.put("hsdw",hsdw);
                saveWorkTimeBeLateParam.put("hsl",hsl);
                saveWorkTimeBeLateParam.put("kczgsc",kczgsc);
                // A late record stores the segment start (or elastic time) as classStartTime and
                // the punch as classEndTime. This is the same interval the gap was measured over.
                saveWorkTimeBeLateParam.put("classStartTime",classStartTime);
                saveWorkTimeBeLateParam.put("classEndTime",clockInTime);
                resultList.add(saveWorkTimeBeLateParam);
            }
        }else if(ClassSegmentTypeEnum.EXTENDED_OVERTIME.getKey().equals(bdlx)
                ||ClassSegmentTypeEnum.EARLY_OVERTIME.getKey().equals(bdlx)
                ||ClassSegmentTypeEnum.OVERTIME_PLAN.getKey().equals(bdlx)
                ||ClassSegmentTypeEnum.OVERTIME_IN_CLASS.getKey().equals(bdlx)){

            //加班类时段，取第一个匹配的加班项目计算迟到项目的时长
            List<Map<String, Object>> workTimeItems = Lists.newArrayList();
            //延长加班
            if(ClassSegmentTypeEnum.EXTENDED_OVERTIME.getKey().equals(bdlx)){
                // For extended, early and in-class overtime, WorkOvertimeItemCmd finds the
                // overtime item that matches workfor. Only its ignore-minutes value is used. The
                // rate, unit and deduction settings come from the late item.
                lateParams.put("workfor", WorkForTimeEnum.DELAY_TO_WORK_OVERTIME.getKey());
                Map<String, Object> result = commandExecutor.execute(new WorkOvertimeItemCmd(lateParams));
                workTimeItems = (List<Map<String, Object>>)result.get("attendanceItems");
            }else if(ClassSegmentTypeEnum.EARLY_OVERTIME.getKey().equals(bdlx)){
                //提前加班
                lateParams.put("workfor", WorkForTimeEnum.EARLY_TO_WORK_OVERTIME.getKey());
                Map<String, Object> result = commandExecutor.execute(new WorkOvertimeItemCmd(lateParams));
                workTimeItems = (List<Map<String, Object>>)result.get("attendanceItems");
            }else if(ClassSegmentTypeEnum.OVERTIME_PLAN.getKey().equals(bdlx)){
                //加班计划
                lateParams.put("workfor", WorkForTimeEnum.PLAN_WORK_OVERTIME.getKey());
                // An overtime-plan segment takes its overtime items straight from classInfo jblx,
                // with no command. jblx must be a non-null list for the size check below.
                workTimeItems = (List<Map<String, Object>>)classInfo.get("jblx");
            }else if(ClassSegmentTypeEnum.OVERTIME_IN_CLASS.getKey().equals(bdlx)){
                //班中加班
                lateParams.put("workfor", WorkForTimeEnum.OVERTIME_IN_CLASS.getKey());
                Map<String, Object> result = commandExecutor.execute(new WorkOvertimeItemCmd(lateParams));
                workTimeItems = (List<Map<String, Object>>)result.get("attendanceItems");
            }

            //从迟到项目到无排班类型，再到缺勤项目依次查找
            List<Map<String, Object>> lateItems = getBeLateItems(lateParams);
            // lateItems comes from getBeLateItems with lateParams already carrying this branch's
            // workfor. getBeLateItems returns a non-empty list whenever it returns normally, so
            // whether a record is made here depends on workTimeItems and the threshold.
            double hsl;
            String hsdw;
            // The gap must strictly exceed the overtime item's jbwdhlfzs, and it is compared
            // before any deduction raises it. An empty value becomes "0", so any positive gap
            // qualifies. With 5, a 5-minute gap is ignored and a 6-minute gap is recorded.
            if(workTimeItems.size() > 0 && lateItems.size() > 0){
                //获取核算率
                hsl = Double.valueOf(Util.null2String(lateItems.get(0).get("hsl")));
                //获取核算单位
                hsdw = Util.null2String(lateItems.get(0).get("hsdw"));
                //获取加班忽略分钟数，为空时取0
                String jbwdhlfzs = Util.null2String(workTimeItems.get(0).get("jbwdhlfzs")).equals("") ? "0" : Util.null2String(workTimeItems.get(0).get("jbwdhlfzs"));
                //判断时长是否大于忽略分钟数
                if(!"".equals(jbwdhlfzs) && between > Integer.valueOf(jbwdhlfzs)){
                    Map<String, Object> saveWorkTimeBeLateParam = Maps.newHashMap();
                    //扣除整班次时长
                    String kczgsc = Util.null2String(lateItems.get(0).get("kczgsc"));
                    //勾选全部抵扣
                    if (CheckBoxEnum.CHECKED.getKey().equals(kczgsc)) {
                        //全部抵扣时长
                        int qbkcsc = Integer.valueOf(Util.null2String(lateItems.get(0).get("qbkcsc")));
                        //超出抵扣部分
                        int cckcbc = Integer.valueOf(Util.null2String(lateItems.get(0).get("cckcbc")));
                        // This is the same whole-deduction rule as the work-time branch, here
                        // driven by the late item's kczgsc, qbkcsc and cckcbc.
                        if (between <= qbkcsc) {
                            between = qbkcsc;
                        } else {
                            int deductionDuration = between - qbkcsc;
                            between = Double.valueOf(Utils.getItemduration(cckcbc,AccountingUnitEnum.MINUTES.getKey(),deductionDuration,AccountingUnitEnum.MINUTES)).intValue() + qbkcsc;
                        }
                    }
                    // The decision to record came from the overtime item's threshold, but the
                    // converted duration uses the late item's hsl and hsdw.
                    double hslDuration = Utils.getItemduration(hsl,hsdw,between,AccountingUnitEnum.MINUTES);
                    saveWorkTimeBeLateParam.put("item",lateItems.get(0).get("key"));
                    saveWorkTimeBeLateParam.put("itemduration",hslDuration);
                    saveWorkTimeBeLateParam.put("betweenMinutes",between);
                    saveWorkTimeBeLateParam.put("itemType", AttendanceItemTypeEnum.LATE);
                    saveWorkTimeBeLateParam.put("hsdw",hsdw);
                    saveWorkTimeBeLateParam.put("hsl",hsl);
                    saveWorkTimeBeLateParam.put("kczgsc",kczgsc);
                    saveWorkTimeBeLateParam.put("classStartTime",classStartTime);
                    saveWorkTimeBeLateParam.put("classEndTime",clockInTime);
                    resultList.add(saveWorkTimeBeLateParam);
                }
            }
        }else if(ClassSegmentTypeEnum.ASK_FOR_LEAVE.getKey().equals(bdlx) || ClassSegmentTypeEnum.EVECTION.getKey().equals(bdlx)){
            // For leave and business-trip segments, the matching absence is the record whose end
            // time equals the time part of the segment start. That is an absence that ends exactly
            // when work resumes.
            Map<String, Object> result = null;
            //判断本时段是否有请假记录,判断本时段是否有出差记录
            if(ClassSegmentTypeEnum.ASK_FOR_LEAVE.getKey().equals(bdlx)){
                //上班请假
                lateParams.put("workfor", WorkForTimeEnum.WORK_TIME.getKey());

                // The split on a space expects classStartTime in "date time" form; without a
                // space, index 1 does not exist. jqlx names the record field that holds the leave
                // type used to index askForLeaveItems.
                result = getEvectionAndAskForByEndTime(askForLeaveItems,askForLeaveList,classStartTime.split(" ")[1],"jqlx");
            }else if(ClassSegmentTypeEnum.EVECTION.getKey().equals(bdlx)){
                //上班出差
                lateParams.put("workfor", WorkForTimeEnum.WORK_TIME.getKey());

                // Trips use the same lookup against evectionItems, with cclx as the type field.
                result = getEvectionAndAskForByEndTime(evectionItems,evectionList,classStartTime.split(" ")[1],"cclx");
            }

            // This list always holds exactly one element, the looked-up item map. Its size check
            // below therefore always passes, and whether a record is made depends on lateItems and
            // the threshold.
            List<Map<String, Object>> beAwayItems = Lists.newArrayList();
            beAwayItems.add(result);

            //迟到考勤项目
            List<Map<String, Object>> lateItems = getBeLateItems(lateParams);

            double hsl;
            String hsdw;
            // The absence item's thfghlfzs sets how many late minutes are tolerated. If it is
            // empty, for instance because no record's end time matched and the lookup returned an
            // empty map, no record is produced. Unlike the overtime branch, an empty value is not
            // defaulted to 0 here.
            if(beAwayItems.size() > 0 && lateItems.size() > 0 ){
                //核算率
                hsl = Double.valueOf(Util.null2String(lateItems.get(0).get("hsl")));
                //核算单位
                hsdw = Util.null2String(lateItems.get(0).get("hsdw"));
                //返回忽略分钟数
                String thfghlfzs = Util.null2String(beAwayItems.get(0).get("thfghlfzs"));

                //判断时长是否超过限制
                if(!"".equals(thfghlfzs) && between > Integer.valueOf(thfghlfzs)){
                    //扣除整班次时长
                    String kczgsc = Util.null2String(lateItems.get(0).get("kczgsc"));
                    //勾选全部抵扣
                    if (CheckBoxEnum.CHECKED.getKey().equals(kczgsc)) {
                        //全部抵扣时长
                        int qbkcsc = Integer.valueOf(Util.null2String(lateItems.get(0).get("qbkcsc")));
                        //超出抵扣部分
                        int cckcbc = Integer.valueOf(Util.null2String(lateItems.get(0).get("cckcbc")));
                        // This is the same whole-deduction rule as above, using the late item's
                        // settings.
                        if (between <= qbkcsc) {
                            between = qbkcsc;
                        } else {
                            int deductionDuration = between - qbkcsc;
                            between = Double.valueOf(Utils.getItemduration(cckcbc,AccountingUnitEnum.MINUTES.getKey(),deductionDuration,AccountingUnitEnum.MINUTES)).intValue() + qbkcsc;
                        }
                    }
                    // The fields match the other branches, and the span is again segment start to
                    // punch.
                    double hslDuration = Utils.getItemduration(hsl,hsdw,between,AccountingUnitEnum.MINUTES);
                    Map<String, Object> saveWorkTimeBeLateParam = Maps.newHashMap();
                    saveWorkTimeBeLateParam.put("item",lateItems.get(0).get("key"));
                    saveWorkTimeBeLateParam.put("itemduration",hslDuration);
                    saveWorkTimeBeLateParam.put("betweenMinutes",between);
                    saveWorkTimeBeLateParam.put("itemType", AttendanceItemTypeEnum.LATE);
                    saveWorkTimeBeLateParam.put("hsdw",hsdw);
                    saveWorkTimeBeLateParam.put("kczgsc",kczgsc);
                    saveWorkTimeBeLateParam.put("hsl",hsl);
                    saveWorkTimeBeLateParam.put("classStartTime",classStartTime);
                    saveWorkTimeBeLateParam.put("classEndTime",clockInTime);
                    resultList.add(saveWorkTimeBeLateParam);
                }
            }
        }
        // The list holds at most one record, because each branch adds no more than one.
        return resultList;
    }

    /**
     * This mirrors beLate for early departure. The gap runs from the punch to the segment end (or
     * elastic time), the lookups start from LeaveEarlyItemCmd, and absence records are matched on
     * their start time instead of their end time.
     */
    @Override
    public List<Map<String, Object>> leaveEarly(Map<String, Object> params) {
        Map<String, Object> classInfo = (Map<String, Object>) params.get("classInfo");
        //打卡数据
        Map<String, Object> clcokInTimeData = (Map<String, Object>) params.get("clcokInTimeData");
        //考勤项目
        List<Map<String, Object>> attendanceItems = (List<Map<String, Object>>) params.get("attendanceItems");
        //排除时间计算结果
        List<Map<String, Object>> scheduleResult = (List<Map<String, Object>>) params.get("scheduleResult");

        // As in beLate, classInfo, clcokInTimeData and point must be present. The leave and trip
        // inputs matter only for the absence branch.
        String bdlx = Util.null2String(classInfo.get("bdlx"));
        //分析日期
        String analysisDate = Util.null2String(params.get("analysisDate"));
        //当前待分析人员id
        String userId = Util.null2String(params.get("userId"));
        //打点时间
        ClockPointDTO clockPointDTO = (ClockPointDTO) params.get("point");

        //请假数据
        List<Map<String, Object>> askForLeaveList = (List<Map<String, Object>>) params.get("askForLeaveList");
        //请假考勤项目
        Map<String, Map<String, Object>> askForLeaveItems = (Map<String, Map<String, Object>>) params.get("askForLeaveItems");
        //出差数据
        List<Map<String, Object>> evectionList = (List<Map<String, Object>>) params.get("evectionList");
        //出差考勤项目
        Map<String, Map<String, Object>> evectionItems = (Map<String, Map<String, Object>>) params.get("evectionItems");

        //结果
        List<Map<String, Object>> resultList = Lists.newArrayList();

        //到岗时间
        String clockInTime = clcokInTimeData.get("signdate")+ " " + clcokInTimeData.get("signtime");
        //班段时长结束时间
        String classEndTime = clockPointDTO.getClassTime();
        //判断弹性时间是否存在，存在则取弹性时间
        if (null != clockPointDTO.getElasticTime() && !"".equals(clockPointDTO.getElasticTime())) {
            // A non-empty elastic time replaces the scheduled end. For example, with end 18:00,
            // elastic 18:30 and a punch at 18:10, the gap runs from 18:10 to 18:30.
            classEndTime = clockPointDTO.getElasticTime();
        }


        //排除排除时间的分钟数
        int between = Utils.removeRestTime(clockInTime,classEndTime,scheduleResult,analysisDate);
        //早退参数Map
        Map<String, Object> earlyParams = Maps.newHashMap();
        // removeRestTime is called with the punch first and the segment end second, the reverse of
        // beLate. The gap therefore counts the minutes left before the end. earlyParams then plays
        // the same role as lateParams.
        earlyParams.put("attendanceItems",attendanceItems);
        earlyParams.put("time",between);
        earlyParams.put("rqlx",classInfo.get("rqlx"));

        boolean ifLeaveEarly = false;

        //工作类时段，可以直接使用打卡数据
        if(ClassSegmentTypeEnum.WORK_TIME.getKey().equals(bdlx)){
            // Work segments resolve the item with the same chain that getBeEarlyItems holds,
            // written out inline.
            earlyParams.put("workfor", WorkForTimeEnum.WORK_TIME.getKey());
            //判断考情扣款规则里设置的那个考勤项目在当前考勤项目里存在
            Map<String, Object> result = commandExecutor.execute(new LeaveEarlyItemCmd(earlyParams));



            //存在于工作时间
            List<Map<String, Object>> workTimeLeaveEarlyItems = (List<Map<String, Object>>)result.get("attendanceItems");
            //如果不存在这里为空再从无排班类型中查找
            if(workTimeLeaveEarlyItems.size() == 0){
                Map<String, Object> judgeExist = commandExecutor.execute(new AbsenteeismItemCmd(earlyParams));
                workTimeLeaveEarlyItems = (List<Map<String, Object>>)judgeExist.get("attendanceItems");
            }

            //如果再不存在则直接为缺勤(按整班次缺勤时间)
            if(workTimeLeaveEarlyItems.size() == 0){
                // This fallback writes into the shared missing-absenteeism map just as beLate
                // does. If beLate already ran with the same attendanceItems list, these keys
                // already hold these values.
                workTimeLeaveEarlyItems = attendanceItems.stream().filter(e->SystemItemEnum.MISSING_ABSENTEEISM.getKey().equals(e.get("key"))).collect(Collectors.toList());
                //抵扣整班次时长，全部抵扣
                workTimeLeaveEarlyItems.get(0).put("kczgsc",CheckBoxEnum.CHECKED.getKey());
                //全部抵扣设置为1分钟，按1倍抵扣
                workTimeLeaveEarlyItems.get(0).put("qbkcsc","1");
                workTimeLeaveEarlyItems.get(0).put("cckcbc","1");
            }

            if(workTimeLeaveEarlyItems.size() > 0){
                Map<String, Object> saveWorkTimeLeaveEarlyParam = Maps.newHashMap();
                //核算率
                double hsl = Double.valueOf(Util.null2String(workTimeLeaveEarlyItems.get(0).get("hsl")));
                //核算单位
                String hsdw = Util.null2String(workTimeLeaveEarlyItems.get(0).get("hsdw"));
                //扣除整班次时长
                String kczgsc = Util.null2String(workTimeLeaveEarlyItems.get(0).get("kczgsc"));
                //勾选全部抵扣
                if (CheckBoxEnum.CHECKED.getKey().equals(kczgsc)) {
                    //全部抵扣时长
                    int qbkcsc = Integer.valueOf(Util.null2String(workTimeLeaveEarlyItems.get(0).get("qbkcsc")));
                    //超出抵扣部分
                    int cckcbc = Integer.valueOf(Util.null2String(workTimeLeaveEarlyItems.get(0).get("cckcbc")));
                    // Whole deduction, as in beLate: a gap at or under qbkcsc is raised to it.
                    // Otherwise the excess is converted with rate cckcbc, truncated, and added to
                    // qbkcsc.
                    if (between <= qbkcsc) {
                        between = qbkcsc;
                    } else {
                        int deductionDuration = between - qbkcsc;
                        between = Double.valueOf(Utils.getItemduration(cckcbc,AccountingUnitEnum.MINUTES.getKey(),deductionDuration,AccountingUnitEnum.MINUTES)).intValue() + qbkcsc;
                    }
                }

                //按核算率计算项目时长
                double hslDuration = Utils.getItemduration(hsl,hsdw,between,AccountingUnitEnum.MINUTES);
                saveWorkTimeLeaveEarlyParam.put("item",workTimeLeaveEarlyItems.get(0).get("key"));
                saveWorkTimeLeaveEarlyParam.put("itemduration",hslDuration);
                saveWorkTimeLeaveEarlyParam.put("betweenMinutes",between);
                saveWorkTimeLeaveEarlyParam.put("itemType", AttendanceItemTypeEnum.LEAVE_EARLY);
                saveWorkTimeLeaveEarlyParam.put("hsdw",hsdw);
                saveWorkTimeLeaveEarlyParam.put("kczgsc",kczgsc);
                saveWorkTimeLeaveEarlyParam.put("hsl",hsl);
                // An early record stores the punch as classStartTime and the segment end as
                // classEndTime. This is the reverse pairing of a late record, and it spans the
                // early-leave interval.
                saveWorkTimeLeaveEarlyParam.put("classStartTime",clockInTime);
                saveWorkTimeLeaveEarlyParam.put("classEndTime",classEndTime);
                resultList.add(saveWorkTimeLeaveEarlyParam);
            }
        }else if(ClassSegmentTypeEnum.EXTENDED_OVERTIME.getKey().equals(bdlx)
                ||ClassSegmentTypeEnum.EARLY_OVERTIME.getKey().equals(bdlx)
                ||ClassSegmentTypeEnum.OVERTIME_PLAN.getKey().equals(bdlx)){
            //加班类时段，取第一个匹配的加班项目计算早退项目的时长
            List<Map<String, Object>> workTimeItems = Lists.newArrayList();
            // Only extended overtime, early overtime and overtime plan are handled here. A segment
            // of type OVERTIME_IN_CLASS matches no branch of leaveEarly and returns an empty list.
            if(ClassSegmentTypeEnum.EXTENDED_OVERTIME.getKey().equals(bdlx)){
                //延长加班
                earlyParams.put("workfor", WorkForTimeEnum.DELAY_TO_WORK_OVERTIME.getKey());
                Map<String, Object> result = commandExecutor.execute(new WorkOvertimeItemCmd(earlyParams));
                workTimeItems = (List<Map<String, Object>>)result.get("attendanceItems");
            }else if(ClassSegmentTypeEnum.EARLY_OVERTIME.getKey().equals(bdlx)){
                //提前加班
                earlyParams.put("workfor", WorkForTimeEnum.EARLY_TO_WORK_OVERTIME.getKey());
                Map<String, Object> result = commandExecutor.execute(new WorkOvertimeItemCmd(earlyParams));
                workTimeItems = (List<Map<String, Object>>)result.get("attendanceItems");
            }else if(ClassSegmentTypeEnum.OVERTIME_PLAN.getKey().equals(bdlx)){
                //加班计划
                earlyParams.put("workfor", WorkForTimeEnum.PLAN_WORK_OVERTIME.getKey());
                // As in beLate, jblx from classInfo must be a non-null list.
                workTimeItems = (List<Map<String, Object>>)classInfo.get("jblx");
            }

            //从早退项目到无排班类型，再到缺勤项目依次查找
            List<Map<String, Object>> beEarlyItems = getBeEarlyItems(earlyParams);
            // beEarlyItems is non-empty whenever getBeEarlyItems returns normally. The early
            // branch reads jbzzhlfzs from the overtime item, not the jbwdhlfzs used for lateness.
            double hsl;
            String hsdw;
            // An empty jbzzhlfzs becomes "0", so any positive gap is recorded. With 10, a
            // 10-minute early leave is skipped and an 11-minute one is recorded. The comparison
            // uses the raw gap, before deduction.
            if(workTimeItems.size() > 0 && beEarlyItems.size() > 0){
                //获取加班忽略分钟数，为空时取0
                String jbzzhlfzs = Util.null2String(workTimeItems.get(0).get("jbzzhlfzs")).equals("") ? "0" : Util.null2String(workTimeItems.get(0).get("jbzzhlfzs"));
                //获取核算单位
                hsdw = Util.null2String(beEarlyItems.get(0).get("hsdw"));
                //获取核算率
                hsl = Double.valueOf(Util.null2String(beEarlyItems.get(0).get("hsl")));
                //判断当前分钟数是否已超过上限
                if(!"".equals(jbzzhlfzs) && between > Integer.valueOf(jbzzhlfzs)){
                    // This logs the raw gap and the threshold before the deduction step can
                    // overwrite between.
                    log.info("between :{},jbzzhlfzs:{}",between,jbzzhlfzs);
                    Map<String, Object> saveWorkTimeLeaveEarlyParam = Maps.newHashMap();
                    //扣除整班次时长
                    String kczgsc = Util.null2String(beEarlyItems.get(0).get("kczgsc"));
                    //勾选全部抵扣
                    if (CheckBoxEnum.CHECKED.getKey().equals(kczgsc)) {
                        //全部抵扣时长
                        int qbkcsc = Integer.valueOf(Util.null2String(beEarlyItems.get(0).get("qbkcsc")));
                        //超出抵扣部分
                        int cckcbc = Integer.valueOf(Util.null2String(beEarlyItems.get(0).get("cckcbc")));
                        // This is the same whole-deduction rule, driven by the early item's
                        // kczgsc, qbkcsc and cckcbc.
                        if (between <= qbkcsc) {
                            between = qbkcsc;
                        } else {
                            int deductionDuration = between - qbkcsc;
                            between = Double.valueOf(Utils.getItemduration(cckcbc,AccountingUnitEnum.MINUTES.getKey(),deductionDuration,AccountingUnitEnum.MINUTES)).intValue() + qbkcsc;
                        }
                    }
                    double hslDuration = Utils.getItemduration(hsl,hsdw,between,AccountingUnitEnum.MINUTES);
                    saveWorkTimeLeaveEarlyParam.put("item",beEarlyItems.get(0).get("key"));
                    saveWorkTimeLeaveEarlyParam.put("itemduration",hslDuration);
                    saveWorkTimeLeaveEarlyParam.put("betweenMinutes",between);
                    saveWorkTimeLeaveEarlyParam.put("itemType", AttendanceItemTypeEnum.LEAVE_EARLY);
                    saveWorkTimeLeaveEarlyParam.put("hsdw",hsdw);
                    saveWorkTimeLeaveEarlyParam.put("kczgsc",kczgsc);
                    saveWorkTimeLeaveEarlyParam.put("hsl",hsl);
                    saveWorkTimeLeaveEarlyParam.put("classStartTime",clockInTime);
                    saveWorkTimeLeaveEarlyParam.put("classEndTime",classEndTime);
                    resultList.add(saveWorkTimeLeaveEarlyParam);
                }
            }
        } else if (ClassSegmentTypeEnum.ASK_FOR_LEAVE.getKey().equals(bdlx) || ClassSegmentTypeEnum.EVECTION.getKey().equals(bdlx)) {
            // For leave and trip segments, the matching absence is the record whose start time
            // equals the time part of the segment end. That is an absence that begins where work
            // stops.
            Map<String, Object> result = null;
            //判断本时段是否有请假记录,判断本时段是否有出差记录
            if (ClassSegmentTypeEnum.ASK_FOR_LEAVE.getKey().equals(bdlx)) {
                //上班请假
                earlyParams.put("workfor", WorkForTimeEnum.WORK_TIME.getKey());

                // classEndTime must contain a space for the split. jqlx or cclx names the record
                // field that holds the type key into the item map.
                result = getEvectionAndAskForByStartTime(askForLeaveItems, askForLeaveList, classEndTime.split(" ")[1], "jqlx");
            } else if (ClassSegmentTypeEnum.EVECTION.getKey().equals(bdlx)) {
                //上班出差
                earlyParams.put("workfor", WorkForTimeEnum.WORK_TIME.getKey());

                result = getEvectionAndAskForByStartTime(evectionItems, evectionList, classEndTime.split(" ")[1], "cclx");
            }

            // This list always has one element, the looked-up map, which may be empty when no
            // start time matched.
            List<Map<String, Object>> beAwayItems = Lists.newArrayList();
            beAwayItems.add(result);


            // A record needs the absence item's tqlghlfzs to be non-empty and to be exceeded by
            // the raw gap. An empty lookup map therefore yields no early record.
            double hsl;
            String hsdw;
            //早退考勤项目
            List<Map<String, Object>> beEarlyItems = getBeEarlyItems(earlyParams);

            //请假或出差项目与早退项目都存在时计算早退时长
            if (beEarlyItems.size() > 0 && beAwayItems.size() > 0) {
                //核算率
                hsl = Double.valueOf(Util.null2String(beEarlyItems.get(0).get("hsl")));
                //核算单位
                hsdw = Util.null2String(beEarlyItems.get(0).get("hsdw"));
                //提前离岗忽略分钟数
                String tqlghlfzs = Util.null2String(beAwayItems.get(0).get("tqlghlfzs"));
                //判断离岗时长是否大于允许离岗规定分钟数
                if(!"".equals(tqlghlfzs) && between > Integer.valueOf(tqlghlfzs) && beEarlyItems.size() > 0){
                    //扣除整班次时长
                    String kczgsc = Util.null2String(beEarlyItems.get(0).get("kczgsc"));
                    //勾选全部抵扣
                    if (CheckBoxEnum.CHECKED.getKey().equals(kczgsc)) {
                        //全部抵扣时长
                        int qbkcsc = Integer.valueOf(Util.null2String(beEarlyItems.get(0).get("qbkcsc")));
                        //超出抵扣部分
                        int cckcbc = Integer.valueOf(Util.null2String(beEarlyItems.get(0).get("cckcbc")));
                        // This is the same whole-deduction rule as the other branches.
                        if (between <= qbkcsc) {
                            between = qbkcsc;
                        } else {
                            int deductionDuration = between - qbkcsc;
                            between = Double.valueOf(Utils.getItemduration(cckcbc,AccountingUnitEnum.MINUTES.getKey(),deductionDuration,AccountingUnitEnum.MINUTES)).intValue() + qbkcsc;
                        }
                    }
                    double hslDuration = Utils.getItemduration(hsl,hsdw,between,AccountingUnitEnum.MINUTES);
                    Map<String, Object> saveWorkTimeLeaveEarlyParam = Maps.newHashMap();
                    saveWorkTimeLeaveEarlyParam.put("item",beEarlyItems.get(0).get("key"));
                    saveWorkTimeLeaveEarlyParam.put("itemduration",hslDuration);
                    saveWorkTimeLeaveEarlyParam.put("betweenMinutes",between);
                    saveWorkTimeLeaveEarlyParam.put("itemType", AttendanceItemTypeEnum.LEAVE_EARLY);
                    saveWorkTimeLeaveEarlyParam.put("hsdw",hsdw);
                    saveWorkTimeLeaveEarlyParam.put("kczgsc",kczgsc);
                    saveWorkTimeLeaveEarlyParam.put("hsl",hsl);
                    saveWorkTimeLeaveEarlyParam.put("classStartTime",clockInTime);
                    saveWorkTimeLeaveEarlyParam.put("classEndTime",classEndTime);
                    resultList.add(saveWorkTimeLeaveEarlyParam);
                }
            }
        }

        // The list is empty or holds one record, depending on the branch outcome.
        return resultList;
    }

    /**
     * 获取迟到考勤项目，依次从迟到项目、无排班类型、缺勤项目中查找
     */
    public List<Map<String, Object>> getBeLateItems(Map<String, Object> lateParams){
        //判断考情扣款规则里设置的那个考勤项目在当前考勤项目里存在
        Map<String, Object> result = commandExecutor.execute(new BeLateItemCmd(lateParams));

        // The lookup order is BeLateItemCmd first, then AbsenteeismItemCmd with the same params,
        // then the system missing-absenteeism item from the params' attendanceItems. Only the
        // first element is used by callers.
        List<Map<String, Object>> workTimeBeLateItems = (List<Map<String, Object>>)result.get("attendanceItems");
        //如果不存在这里为空再从无排班类型中查找
        if(workTimeBeLateItems.size() == 0){
            Map<String, Object> judgeExist = commandExecutor.execute(new AbsenteeismItemCmd(lateParams));
            workTimeBeLateItems = (List<Map<String, Object>>)judgeExist.get("attendanceItems");
        }

        //如果再不存在则直接为缺勤(按整班次缺勤时间)
        if(workTimeBeLateItems.size() == 0){
            // lateParams must carry attendanceItems containing the MISSING_ABSENTEEISM key, or
            // get(0) throws IndexOutOfBoundsException. The filtered maps are the caller's own
            // objects, so the puts below persist in them.
            List<Map<String, Object>> attendanceItems = (List<Map<String, Object>>) lateParams.get("attendanceItems");
            workTimeBeLateItems = attendanceItems.stream().filter(e->SystemItemEnum.MISSING_ABSENTEEISM.getKey().equals(e.get("key"))).collect(Collectors.toList());
            //抵扣整班次时长，全部抵扣
            workTimeBeLateItems.get(0).put("kczgsc",CheckBoxEnum.CHECKED.getKey());
            //全部抵扣设置为1分钟，按1倍抵扣
            workTimeBeLateItems.get(0).put("qbkcsc","1");
            // The caller's deduction step then sees kczgsc checked with 1 and 1, so a gap of 0 or
            // 1 minute becomes 1 minute. hsl and hsdw stay whatever the system item already holds.
            workTimeBeLateItems.get(0).put("cckcbc","1");
        }
        // A normal return is never empty, because each of the three steps either fills the list
        // or, in the last step, throws.
        return workTimeBeLateItems;
    }

    /**
     * This is the same three-step chain as getBeLateItems, starting from LeaveEarlyItemCmd. The
     * time and workfor values in earlyParams reach each command unchanged.
     */
    public List<Map<String, Object>> getBeEarlyItems(Map<String, Object> earlyParams){
        Map<String, Object> result = commandExecutor.execute(new LeaveEarlyItemCmd(earlyParams));

        //存在于工作时间
        List<Map<String, Object>> workTimeLeaveEarlyItems = (List<Map<String, Object>>)result.get("attendanceItems");
        //如果不存在这里为空再从无排班类型中查找
        if(workTimeLeaveEarlyItems.size() == 0){
            Map<String, Object> judgeExist = commandExecutor.execute(new AbsenteeismItemCmd(earlyParams));
            workTimeLeaveEarlyItems = (List<Map<String, Object>>)judgeExist.get("attendanceItems");
        }

        //如果再不存在则直接为缺勤(按整班次缺勤时间)
        if(workTimeLeaveEarlyItems.size() == 0){
            // earlyParams must carry attendanceItems containing the MISSING_ABSENTEEISM item, and
            // the puts below change that shared map.
            List<Map<String, Object>> attendanceItems = (List<Map<String, Object>>) earlyParams.get("attendanceItems");
            workTimeLeaveEarlyItems = attendanceItems.stream().filter(e->SystemItemEnum.MISSING_ABSENTEEISM.getKey().equals(e.get("key"))).collect(Collectors.toList());
            //抵扣整班次时长，全部抵扣
            workTimeLeaveEarlyItems.get(0).put("kczgsc",CheckBoxEnum.CHECKED.getKey());
            //全部抵扣设置为1分钟，按1倍抵扣
            workTimeLeaveEarlyItems.get(0).put("qbkcsc","1");
            workTimeLeaveEarlyItems.get(0).put("cckcbc","1");
        }
        return workTimeLeaveEarlyItems;
    }
    /**
     * Scans every record in beAwayList and keeps the item config of the last one whose kssj equals
     * time by equals, so an earlier match is overwritten by a later one. key names the record
     * field used to index items. With an empty list or no match, the new empty map is returned.
     */
    public Map<String, Object> getEvectionAndAskForByStartTime(Map<String, Map<String, Object>> items,List<Map<String, Object>> beAwayList,String time,String key){
        Map<String, Object> map = Maps.newHashMap();
        for (Map<String, Object> beAway: beAwayList) {
            //开始时间等于传入的时间
            if(beAway.get("kssj").equals(time)){
                map = items.get(beAway.get(key));
            }
        }
        return map;
    }
    /**
     * This is the same scan on jssj, the end time. beLate uses it to find an absence that ends at
     * the segment start, and the last match wins here too.
     */
    public Map<String, Object> getEvectionAndAskForByEndTime(Map<String, Map<String, Object>> items,List<Map<String, Object>> beAwayList,String time,String key){
        Map<String, Object> map = Maps.newHashMap();
        for (Map<String, Object> beAway: beAwayList) {
            //结束时间等于传入的时间
            if(beAway.get("jssj").equals(time)){
                map = items.get(beAway.get(key));
            }
        }
        return map;
    }
}
