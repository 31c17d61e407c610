/*
 * Chooses, for one scheduling row of one employee, which of several candidate shifts best fits
 * that employee's clock-in records. punchMatchShift reads the uf_pbjg row and loads the candidate
 * shift ids with their priorities. For each candidate, dealClockInData builds a day schedule
 * through getShiftData and getSchedulingInFormation: the shift's segments plus overtime plans
 * within two days either side. It then merges the leave and evection segments and asks UtilService
 * for clock points. countMatchItem turns those points into scores A to D plus priority E, and
 * candidates are ranked on these in a fixed order, with a fallback when none scores.
 */
package com.engine.attendance.attendanceanalysis.service.impl;

import com.engine.attendance.attendanceanalysis.dto.ClockPointDTO;
import com.engine.attendance.attendanceanalysis.service.ShiftService;
import com.engine.attendance.attendanceanalysis.service.UtilService;
import com.engine.attendance.attendanceanalysis.wrapper.UpdateAttendanceResultWrapper;
import com.engine.attendance.attendanceplan.service.AttendancePlanService;
import com.engine.attendance.attendanceplan.service.impl.AttendancePlanServiceImpl;
import com.engine.attendance.enums.CheckBoxEnum;
import com.engine.attendance.enums.ClassBelongToEnum;
import com.engine.attendance.enums.ClassSegmentTypeEnum;
import com.engine.attendance.enums.ClockPointEnum;
import com.engine.common.cmd.GetDateCmd;
import com.engine.common.util.DateUtil;
import com.engine.common.util.DbTools;
import com.engine.common.util.ServiceUtil;
import com.engine.common.util.Utils;
import com.engine.core.impl.Service;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weaver.general.Util;

/**
 * 关于解析班次信息相关操作的service
 */
public class ShiftServiceImpl extends Service implements ShiftService {
    private static final Logger log = LoggerFactory.getLogger(ShiftServiceImpl.class);

    /**
     * Supplies the per-person attendance items for the four-day window built in dealClockInData.
     */
    private AttendancePlanService basicsetService = ServiceUtil.getService(AttendancePlanServiceImpl.class);

    /**
     * Turns raw punches into chosen clock-in times, and then into ClockPointDTO points measured
     * against a schedule.
     */
    private UtilService utilService = ServiceUtil.getService(UtilServiceImpl.class);

    /**
     * Supplies the leave and evection segments that are merged and passed into the clock-point
     * calculation.
     */
    private UpdateAttendanceResultWrapper updateAttendanceResultWrapper = ServiceUtil.getService(UpdateAttendanceResultWrapper.class);

    /**
     * 打卡记录则班次
     * @param empId
     * @param schedulingResultId
     * @param clockInData
     * @return
     */
    @Override
    public Map<String,Object> punchMatchShift(String empId, String schedulingResultId,List<Map<String, Object>> clockInData) {
        //1.获取排班id
        String pbSql = "select * from uf_pbjg where id = ?";
        // firstRow yields an empty map when the id matches nothing, so the gets below return empty
        // strings and the method returns null at the next check.
        Map<String, Object> pbData = firstRow(DbTools.getSqlToList(pbSql, schedulingResultId));
        String shiftTeamId = Util.null2String(pbData.get("hxbz"));
        String punchDate = Util.null2String(pbData.get("bcrq"));

        //结果字段
        Map<String,Object> result = null;
        //优先级最高的结果
        Map<String,Object> maxPriorityResult = null;
        // Callers must handle a null result; it comes back when the row has no hxbz value or the
        // team has no candidate shifts.
        if (shiftTeamId.equals("")) {
            return result;
        }
        //获取核心班组下的班次id和优先级
        String bcSql = "select * from uf_jcl_kq_hxbz_dt1 where mainid = ?";
        List<Map<String, Object>> bcData = DbTools.getSqlToList(bcSql, shiftTeamId);
        if (bcData.size() <= 0) {
            return result;
        }
        List<Map<String, Object>>  waitCompareResultList = new ArrayList<>();
        for (Map<String, Object> bcMap : bcData) {
            // Each candidate runs the full schedule and clock-point pipeline separately, so the
            // database and service work grows with the number of candidates.
            Map<String, Object> waitCompareMap = dealClockInData(empId,pbData,clockInData,bcMap.get("bcxx").toString());
            // Priority is kept as a string and parsed as an int for rule ⑤ and the fallback, so
            // yxj must hold an integer whenever those steps reach it.
            waitCompareMap.put("priorityValue", Util.null2String(bcMap.get("yxj")));
            waitCompareResultList.add(waitCompareMap);
        }
        // Candidates are compared one at a time against the current best. At the first rule where
        // they differ, the winner is kept; if all five rules tie, the earlier candidate stays.
        for (Map<String, Object> compareMap : waitCompareResultList) {
            //把班次数据进行匹配解析，得出评分模型
            compareMap = countMatchItem(compareMap);
            //进行评分模型对比
            //①优先匹配每日打卡B中的打卡内容最多的班次
            String compareB = Util.null2String(compareMap.get("judgePartB"));
            // A candidate with no correctly matched punch is never chosen here; it can only be
            // picked by the fallback below.
            if (compareB.equals("") || compareB.equals("0")) {
                continue;
            }
            if (result == null) {
                result = compareMap;
                continue;
            }
            String resultB = Util.null2String(result.get("judgePartB"));
            // Higher B wins: with result B=2 and candidate B=3, Integer.compare gives -1, so the
            // candidate replaces the result.
            int compareResultB = Integer.compare(Integer.parseInt(resultB), Integer.parseInt(compareB));
            if (compareResultB != 0) {
                result = compareResultB < 0 ? compareMap : result;
                continue;
            }
            //②优先匹配每日打卡B更接近A得班次
            String resultA = Util.null2String(result.get("judgePartA"));
            String compareA = Util.null2String(compareMap.get("judgePartA"));
            //B/A为0时统一处理 取值999
            double resultBDividedA = (resultA.equals("") || resultA.equals("0")) ? 999 : Double.parseDouble(resultB) / Double.parseDouble(resultA);
            double compareBDividedA = (compareA.equals("") || compareA.equals("0")) ? 999 : Double.parseDouble(compareB) / Double.parseDouble(compareA);
            if (resultBDividedA != compareBDividedA) {
                result = resultBDividedA < compareBDividedA ? compareMap : result;
                continue;
            }
            //③比较出勤为异常字段C，异常时长越小越好
            String resultC = Util.null2String(result.get("judgePartC"));
            String compareC = Util.null2String(compareMap.get("judgePartC"));
            // Lower C wins: a positive compare means the current result has more abnormal minutes,
            // so the candidate takes over.
            int compareResultC = Integer.compare(Integer.parseInt(resultC), Integer.parseInt(compareC));
            if (compareResultC != 0) {
                result = compareResultC > 0 ? compareMap : result;
                continue;
            }
            //④比较出勤为字段D，多余时长（加班前多打卡/加班后多打卡时长和）越小越好
            String resultD = Util.null2String(result.get("judgePartD"));
            String compareD = Util.null2String(compareMap.get("judgePartD"));
            // Lower D wins by the same pattern as C.
            int compareResultD = Integer.compare(Integer.parseInt(resultD), Integer.parseInt(compareD));
            if (compareResultD != 0) {
                result = compareResultD > 0 ? compareMap : result;
                continue;
            }
            //⑤比较班次优先级字段E，数字越小优先级越高
            String resultE = Util.null2String(result.get("judgePartE"));
            String compareE = Util.null2String(compareMap.get("judgePartE"));
            // Lower E wins; on equal priority the earlier candidate is kept.
            int compareResultE = Integer.compare(Integer.parseInt(resultE), Integer.parseInt(compareE));
            if (compareResultE != 0) {
                result = compareResultE > 0 ? compareMap : result;
            }
        }
        //什么都匹配不出来的时候
        if (result == null) {
            //先判断用户最后一个工作日是否选班次，有的话选取。没有的话匹配E里面最小的数
            String lastWorkDayInfoSql = "select * from uf_jcl_kq_cqjg where rqlx = 0 and ygid = ? and rq < ? order by rq desc limit 1";
            Map<String, Object> lastWorkDayInfo = firstRow(DbTools.getSqlToList(lastWorkDayInfoSql, empId, punchDate));
            String bcId = Util.null2String(lastWorkDayInfo.get("bc"));
            List<Map<String, Object>> bcInfo = waitCompareResultList.stream().filter(f -> f.get("bcId").toString().equals(bcId)).collect(Collectors.toList());
            if (!bcId.equals("") && bcInfo.size() > 0) {
                //有的话选取
                result = bcInfo.get(0);
            } else {
                // The list is non-empty because bcData was non-empty, so get() does not fail. On
                // equal E the first minimum in list order is returned.
                maxPriorityResult = waitCompareResultList.stream().min(Comparator.comparing(e -> new Integer(String.valueOf(e.get("judgePartE"))))).get();
                result = maxPriorityResult;
            }
        }
        // The returned map holds bcId, clockInTimeData, priorityValue and the judgePart A to E
        // strings, including on the fallback paths.
        return result;
    }

    /**
     * 将班次进行比较，得出评分数据
     *
     * @return
     */
    private Map<String, Object> countMatchItem(Map<String, Object> compareMap) {
        //判断分数A 需要打卡次数
        //判断分数B 正确打卡次数
        //判断分数C 异常时长
        //判断分数D 多余时长

        List<ClockPointDTO> clockInTimeData = (List<ClockPointDTO>) compareMap.get("clockInTimeData");
        // A counts every point left after the isRecord filter in dealClockInData, including points
        // skipped by the loop below.
        int requireClockInNum = clockInTimeData == null ? 0 : clockInTimeData.size();
        int rightClockInNum = 0;
        int abnormalMinutes = 0;
        int redundantMinutes = 0;
        // With no points, all scores are zero and E is copied, so punchMatchShift skips this
        // candidate unless the fallback picks it.
        if (clockInTimeData == null || clockInTimeData.size() == 0) {
            compareMap.put("judgePartA", String.valueOf(requireClockInNum));
            compareMap.put("judgePartB", String.valueOf(rightClockInNum));
            compareMap.put("judgePartC", String.valueOf(abnormalMinutes));
            compareMap.put("judgePartD", String.valueOf(redundantMinutes));
            compareMap.put("judgePartE", compareMap.get("priorityValue"));
            return compareMap;
        }
        String classTime = "";
        String elasticTime = "";
        String compareTime = "";
        String clockTime = "";
        Map<String, Object> clockTimeMap = new HashMap<>();
        for (ClockPointDTO it : clockInTimeData) {
            ClockPointEnum pointType = it.getPointType(); //打点类型（上班打点或下班打点）
            ClockPointEnum timeType = it.getTimeType(); //打点时间类型（xx前，xx后）
            clockTimeMap = it.getClockTime();
            // Builds "signdate signtime". Without a punch map the string is a single space, which
            // fails the 16-character check below.
            clockTime = (clockTimeMap != null ? Util.null2String(clockTimeMap.get("signdate")) : "") + " " + (clockTimeMap != null ? Util.null2String(clockTimeMap.get("signtime")) : "");
            classTime = it.getClassTime(); //班次打点时间
            elasticTime = it.getElasticTime(); // 弹性时间
            // A non-empty elastic time replaces the class time as the reference point for every
            // minute count.
            compareTime = Util.null2String(elasticTime).equals("") ? classTime : elasticTime;
            // Skips points with an EMPTY time type, no punch, or a punch shorter than "yyyy-MM-dd
            // HH:mm". These still count in A but add nothing to B, C or D.
            if (ClockPointEnum.EMPTY.equals(timeType) || clockTimeMap == null || clockTime.length() < 16) {
                //ignore
            } else if (ClockPointEnum.START.equals(pointType) && ClockPointEnum.AFTER.equals(timeType)) {
                // A late start adds its lateness to C: a reference of 09:00 with a punch at 09:12
                // adds 12.
                int betweenTime = DateUtil.getBetWeenMinutes(compareTime, clockTime.substring(0, 16));
                abnormalMinutes += betweenTime;
            } else if (ClockPointEnum.START.equals(pointType) && ClockPointEnum.BEFORE.equals(timeType)) {
                // An early start counts as correct and adds its lead to D: a punch at 08:40
                // against 09:00 adds 20.
                rightClockInNum++;
                int betweenTime = DateUtil.getBetWeenMinutes(clockTime.substring(0, 16), compareTime);
                redundantMinutes += betweenTime;
            }
            else if (ClockPointEnum.END.equals(pointType) && ClockPointEnum.BEFORE.equals(timeType)) {
                // An early finish adds the minutes from the punch up to the reference end time to
                // C.
                int betweenTime = DateUtil.getBetWeenMinutes(clockTime.substring(0, 16), compareTime);
                abnormalMinutes += betweenTime;
            } else if (ClockPointEnum.END.equals(pointType) && ClockPointEnum.AFTER.equals(timeType)) {
                // A late finish counts as correct and adds the overrun minutes to D.
                rightClockInNum++;
                int betweenTime = DateUtil.getBetWeenMinutes(compareTime, clockTime.substring(0, 16));
                redundantMinutes += betweenTime;
            } else if (ClockPointEnum.EQUAL.equals(timeType)) {
                // EQUAL counts as correct for any point type the branches above did not catch, and
                // adds no minutes.
                rightClockInNum++;
            }
        }
        compareMap.put("judgePartA", String.valueOf(requireClockInNum));
        compareMap.put("judgePartB", String.valueOf(rightClockInNum));
        compareMap.put("judgePartC", String.valueOf(abnormalMinutes));
        compareMap.put("judgePartD", String.valueOf(redundantMinutes));
        compareMap.put("judgePartE", compareMap.get("priorityValue"));
        return compareMap;
    }

    /**
     * 处理打卡数据核排班数据，得出面对每个班次的数据，进而与之比对
     *
     * @param empId
     * @param pbData
     * @param clockInData
     * @return
     */
    private Map<String, Object> dealClockInData(String empId, Map<String, Object> pbData, List<Map<String, Object>> clockInData,String shiftId) {
        Map<String, Object> clockInDataMatchInfo = new HashMap<>();

        String punchDate = Util.null2String(pbData.get("bcrq"));
        // Same two-days-either-side window that getShiftData uses, so attendance items cover every
        // date the schedule can contain.
        String startBeforeDate = DateUtil.beforeDay(punchDate, 2L);
        String endAfterDate = DateUtil.AfterDay(punchDate, 2L);
        //获取人员考勤基础设置
        Map<String, Object> param = Maps.newHashMap();
        param.put("startDate", startBeforeDate);
        param.put("endDate", endAfterDate);
        param.put("resourceId", empId);
        Map<String, Object> dataMap = basicsetService.getAttendanceItemsByPerson(param);
        List<Map<String, Object>> attendanceItems = (List<Map<String, Object>>) dataMap.get("data");
        //根据排班信息、与待匹配班次id 获取班次详情
        Map<String, List<Map<String, Object>>> schedulingResultsMap = getShiftData(empId, pbData, shiftId);
        List<Map<String, Object>> shiftData = schedulingResultsMap.get(punchDate);

        //处理班次数据
        //将刷卡记录按刷卡日期归类
        Map<String, List<Map<String, Object>>> collect = Maps.newHashMap();
        if (clockInData != null && clockInData.size() > 0) {
            // Groups the raw punches by signdate; with no punches the map stays empty and is
            // passed on as is.
            collect = clockInData.stream().collect(Collectors.groupingBy(e -> Util.null2String(e.get("signdate"))));
        }
        Map<String, Object> getClockTimeParam = Maps.newHashMap();
        getClockTimeParam.put("date", punchDate);
        //gm处理后的刷卡记录
        getClockTimeParam.put("clockInTimeList", clockInData);
        //排班数据
        getClockTimeParam.put("schedulingResultCollect", schedulingResultsMap);
        getClockTimeParam.put("clockInTimeCollect", collect);
        getClockTimeParam.put("userId", empId);
        log.info("getClockTimeParam : [{}]",getClockTimeParam);
        List<Map<String, Object>> clockInTimeList = utilService.getClockInTime(getClockTimeParam);

        //构建计算工作时长参数
        Map<String, Object> workingHourparam = Maps.newHashMap();
        workingHourparam.put("clockInTimeCollect", clockInTimeList);
        workingHourparam.put("analysisDate", punchDate);
        workingHourparam.put("userId", empId);
        workingHourparam.put("attendanceItems", attendanceItems);
        workingHourparam.put("scheduleResult", shiftData);
        // Leave and evection are both read with the same parameter map, built from the chosen
        // clock-in times and the punch-date segments.
        Map<String, Object> evectionDataMap = updateAttendanceResultWrapper.getEvection(workingHourparam);
        Map<String, Object> askForLeaveDataMap = updateAttendanceResultWrapper.getAskForLeave(workingHourparam);
        List<Map<String,Object>> askForLeaveAndEvctionSchedule = Lists.newArrayList();
        // Both result maps must contain these lists, because addAll fails on null.
        askForLeaveAndEvctionSchedule.addAll((List<Map<String,Object>>) askForLeaveDataMap.get("askForLeaveSchedule"));
        askForLeaveAndEvctionSchedule.addAll((List<Map<String,Object>>) evectionDataMap.get("evectionSchedule"));
        //合并请假
        if (askForLeaveAndEvctionSchedule.size() > 0) {
            // Adjoining leave and evection segments are joined into one before the clock points
            // are calculated against them.
            askForLeaveAndEvctionSchedule = mergeAskForLeaveAndEvctionSchedule(askForLeaveAndEvctionSchedule, punchDate);
        }
        Map<String,Object> clockInTimeDataParam = Maps.newHashMap();
        clockInTimeDataParam.put("analysisDate",punchDate);
        clockInTimeDataParam.put("scheduleResult",shiftData);
        clockInTimeDataParam.put("clockInTimeList",clockInTimeList);
        clockInTimeDataParam.put("askForLeaveAndEvctionSchedule",askForLeaveAndEvctionSchedule);
        List<ClockPointDTO> clockInTimeData = utilService.getClockInPointCmd(clockInTimeDataParam);

        if (clockInTimeData != null && clockInTimeData.size() > 0) {
            // Only recorded points are kept, so A counts just these. A null list passes through
            // unchanged and is scored as zero.
            clockInTimeData = clockInTimeData.stream()
                    .filter(ClockPointDTO::isRecord).collect(Collectors.toList());
        }
        //涉及到的内容已完毕，打包返回结果
        clockInDataMatchInfo.put("bcId", shiftId);
        clockInDataMatchInfo.put("clockInTimeData",clockInTimeData);
        return clockInDataMatchInfo;
    }

    /**
     * 将班次数据处理，返回日期：班次数据列表的map格式
     *
     * @param empId
     * @param pbData
     * @param shiftId
     * @return
     */
    private Map<String, List<Map<String, Object>>> getShiftData(String empId, Map<String, Object> pbData, String shiftId) {
        String punchDate = Util.null2String(pbData.get("bcrq"));
        // These row values pass unchanged into getSchedulingInFormation, which stamps them onto
        // the generated segments.
        String schedulingRule = Util.null2String(pbData.get("pbgl"));
        String dateType = Util.null2String(pbData.get("rqlx"));
        String restSign = Util.null2String(pbData.get("sfxx"));
        String startBeforeDate = DateUtil.beforeDay(punchDate, 2L);
        String endAfterDate = DateUtil.AfterDay(punchDate, 2L);
        //排班信息、拼接成班次数据格式
        Map<String, Object> classesParamMap = Maps.newHashMap();
        classesParamMap.put("tableName", "uf_pbjg");
        classesParamMap.put("startDate", startBeforeDate);
        classesParamMap.put("endDate", endAfterDate);
        classesParamMap.put("pblx", "0");
        classesParamMap.put("pbdx", empId);
        classesParamMap.put("current", "1");
        classesParamMap.put("pageSize", 10);
        classesParamMap.put("recurrence", 1);
        classesParamMap.put("punchDate", punchDate);
        classesParamMap.put("schedulingRule", schedulingRule);
        classesParamMap.put("dateType", dateType);
        classesParamMap.put("restSign", restSign);
        classesParamMap.put("shiftId",shiftId);
        // Returns date to segment list. The punch date holds the shift's rows, and any date with
        // overtime plans holds those plan entries too.
        Map<String, List<Map<String,Object>>> schedulMap = getSchedulingInFormation(classesParamMap);
        return schedulMap;
    }

    /**
     * 获取排班信息
     * @param params
     * @return
     */
    private Map<String, List<Map<String,Object>>> getSchedulingInFormation(Map<String, Object> params) {
        String punchDate = Util.null2String(params.get("punchDate"));
        String schedulingRule = Util.null2String(params.get("schedulingRule"));
        String dateType = Util.null2String(params.get("dateType"));
        String restSign = Util.null2String(params.get("restSign"));
        String shiftId = Util.null2String(params.get("shiftId"));
        String bcSql = "select * from uf_jcl_kq_bcxx where id = ?";
        // The shift's bcsdxx is reused on overtime entries that fall on the punch date.
        Map<String, Object> bcData = firstRow(DbTools.getSqlToList(bcSql, shiftId));
        String bcsdxx = Util.null2String(bcData.get("bcsdxx"));
        String sql = "select a.id bcxx,a.edsc,a.zgzsc,a.bcsdxx,a.sfdx,a.sfkt,b.bdlx,a.btgz,a.fgsjd,a.zddxfz,a.dxhs," +
                "b.kssj dtkssj,b.jssj dtjssj,b.ksdk,b.jsdk,b.tqdkfzs,b.thdkfzs,b.edxss,b.sfdx dtsfdx,b.zddxfz dtzddxfz," +
                "b.dxhs dtdxhs,b.gsrq from uf_jcl_kq_bcxx a left join uf_jcl_kq_bcxx_dt1 b on a.id=b.mainid where a.id = ?";
        // The left join yields one row per detail segment, or a single row with null detail fields
        // when the shift has no details.
        List<Map<String, Object>> dataList = DbTools.getSqlToList(sql, shiftId);

        Map<String,List<Map<String,Object>>> resultMap = Maps.newHashMap();
        List<Map<String,Object>> classs = Lists.newArrayList();
        // Each row is copied before rqlx and sfxx from the scheduling row are added, so the query
        // rows themselves are not modified.
        for(Map<String, Object> map : dataList) {
            Map<String, Object> newMap = Maps.newHashMap();
            newMap.putAll(map);
            newMap.put("rqlx",dateType);
            newMap.put("sfxx",restSign);
            classs.add(newMap);
        }
        // Only the punch date receives shift segments; other dates in the window appear only when
        // they have overtime plans.
        resultMap.put(punchDate,classs);
        //获取加班计划
        sql = "select b.jbry,b.ksrq,b.kssj,a.jblx,b.jsrq,b.jssj,b.jbsc from uf_jcl_kq_jbjh a left join uf_jcl_kq_jbjh_dt1 b on a.id=b.mainid where b.jbry =? and b.ksrq>=? and b.ksrq<=? and (b.jbcx=0 or b.jbcx is null)";
        // Overtime plans for the person that start inside the window and whose jbcx is 0 or null,
        // grouped by start date.
        Map<String, List<Map<String, Object>>> overtimePlanMap = DbTools.getSqlToList(sql, params.get("pbdx"),
                params.get("startDate"), params.get("endDate")).stream().collect(Collectors.groupingBy(e -> Util.null2String(e.get("ksrq"))));
        String querySql = null;

        List<Map<String, Object>> attendanceItems = new ArrayList<>();
        //排班规则
        //判断日期类型
        Map<String, Object> dateParam = Maps.newHashMap();
        // Start and end years are passed separately, so a window that crosses a year boundary
        // covers both years.
        dateParam.put("nd", Util.null2String(params.get("startDate")).split("-")[0]);
        dateParam.put("endNd", Util.null2String(params.get("endDate")).split("-")[0]);
        dateParam.put("glpb", schedulingRule);
        Map<String, Object> result = commandExecutor.execute(new GetDateCmd(dateParam));
        List<Map<String, Object>> list = (List<Map<String, Object>>) result.get("data");
        // toMap throws on a repeated rq, so GetDateCmd must return one row per date.
        Map<String, String> dateMap = list.stream().collect(Collectors.toMap(e -> Util.null2String(e.get("rq")), e -> Util.null2String(e.get("rqlx"))));
        for (Map.Entry<String, List<Map<String, Object>>> e : overtimePlanMap.entrySet()) {
            // A date other than the punch date starts with an empty list here. resultList is the
            // live list stored in resultMap, so the inserts below update the map.
            if (resultMap.get(e.getKey()) == null) {
                resultMap.put(e.getKey(), Lists.newArrayList());
            }
            List<Map<String, Object>> resultList = resultMap.get(e.getKey());
            //同一天可有多条加班计划，逐条加入
            for (Map<String, Object> overtimePlan : e.getValue()) {
                //跨天转换
                Map<String, Object> map = Maps.newHashMap();
                // A plan whose start and end dates differ is marked as crossing into the next day.
                if (!overtimePlan.get("ksrq").equals(overtimePlan.get("jsrq"))) {
                    map.put("sfkt", CheckBoxEnum.CHECKED.getKey());
                } else {
                    map.put("sfkt", CheckBoxEnum.UNCHECKED.getKey());
                }
                querySql = "select id,id keyid,ksjbbxydk,jsjbbxydk,tqdkyxfzs,thdkyxfzs,jbwdhlfzs,jbzzhlfzs,tqdkjrjb,thdkjrjb," +
                        "jbscbdccsqsc,zdkcjcxxsc,ccclfs,rzdjbxss,yzdjbxss,zzdjbxss,jbzdzjqye,jbqsfzs,ccqszhdhsfzs,hsl,hsdw,zrdjb,yesxrq,yekyzq,zdyqsc from uf_jcl_kq_kqxm where id=?";
                // Loads the overtime type's attendance item settings and adds key as a copy of id
                // to each item.
                attendanceItems = DbTools.getSqlToList(querySql, overtimePlan.get("jblx"));
                attendanceItems.forEach(item -> item.put("key", item.get("id")));
                // Only overtime on the punch date carries the shift id and its bcsdxx; plans on
                // other dates get "0" and an empty string.
                map.put("bcxx", punchDate.compareTo(e.getKey()) != 0 ? "0" : shiftId);
                map.put("bcsdxx",punchDate.compareTo(e.getKey()) != 0 ? "" : bcsdxx);
                // Copies edsc and the related settings from the first segment already on that
                // date; if the date has no segments, edsc is "0".
                if (resultList.size() > 0) {
                    map.put("edsc", Util.null2String(resultList.get(0).get("edsc")));
                    map.put("sfdx", Util.null2String(resultList.get(0).get("sfdx")));
                    map.put("zddxfz", Util.null2String(resultList.get(0).get("zddxfz")));
                    map.put("dxhs", Util.null2String(resultList.get(0).get("dxhs")));
                } else map.put("edsc", "0");

                map.put("bdlx", ClassSegmentTypeEnum.OVERTIME_PLAN.getKey());
                map.put("dtkssj", overtimePlan.get("kssj"));
                map.put("dtjssj", overtimePlan.get("jssj"));
                map.put("ksdk", CheckBoxEnum.UNCHECKED.getKey());
                map.put("jsdk", CheckBoxEnum.UNCHECKED.getKey());
                if (punchDate.compareTo(e.getKey()) == 0) {
                    map.put("sfxx", restSign);
                }
                // Defaults of 60 minutes and unchecked ksdk/jsdk apply unless the overtime type's
                // settings below override them.
                map.put("tqdkfzs", "60");
                map.put("thdkfzs", "60");
                map.put("rqlx", dateMap.get(e.getKey()));
                map.put("edxss", overtimePlan.get("jbsc"));
                map.put("jblx", attendanceItems);
                map.put("gsrq", ClassBelongToEnum.NOWDAY.getKey());
                if (attendanceItems.size() > 0) {
                    map.put("ksdk", attendanceItems.get(0).get("ksjbbxydk"));
                    map.put("jsdk", attendanceItems.get(0).get("jsjbbxydk"));
                    map.put("tqdkfzs", attendanceItems.get(0).get("tqdkyxfzs"));
                    map.put("thdkfzs", attendanceItems.get(0).get("thdkyxfzs"));
                    map.put("jbwdhlfzs", attendanceItems.get(0).get("jbwdhlfzs"));
                    map.put("jbzzhlfzs", attendanceItems.get(0).get("jbzzhlfzs"));
                }
                // Keeps the list in start-time order. A plan goes before the first segment, after
                // the last, or between neighbours. With zero or one existing segment it is simply
                // appended.
                if (resultList.size() > 1) {
                    String kssjbegin = Utils.getkssjTime(resultList.get(0), e.getKey());
                    String kssjend = Utils.getkssjTime(resultList.get(resultList.size() - 1), e.getKey());
                    String kssj = overtimePlan.get("ksrq") + " " + overtimePlan.get("kssj");
                    if (DateUtil.getTime(kssj).compareTo(DateUtil.getTime(kssjbegin)) < 0) {
                        if(resultList.get(0).get("dtkssj").equals(overtimePlan.get("jssj")) && resultList.get(0).get("ksdk").equals(CheckBoxEnum.CHECKED.getKey()) && map.get("ksdk").equals(CheckBoxEnum.CHECKED.getKey()) && map.get("jsdk").equals(CheckBoxEnum.CHECKED.getKey())){
                            //have permission to drop
                        }
                        resultList.add(0, map);
                    } else if (DateUtil.getTime(kssj).compareTo(DateUtil.getTime(kssjend)) > 0) {
                        if(resultList.get(0).get("dtjssj").equals(overtimePlan.get("kssj")) && resultList.get(0).get("jsdk").equals(CheckBoxEnum.CHECKED.getKey()) && map.get("ksdk").equals(CheckBoxEnum.CHECKED.getKey()) && map.get("jsdk").equals(CheckBoxEnum.CHECKED.getKey())){
                            //have permission to drop
                        }
                        resultList.add(map);
                    } else {
                        // Inserts before the first segment whose start is not earlier than the
                        // plan's start. With starts 08:00, 13:00 and 18:00, a plan at 12:00 goes
                        // in at index 1.
                        for (int j = 1; j < resultList.size(); j++) {
                            String kssj1 = Utils.getkssjTime(resultList.get(j), e.getKey());
                            String kssj2 = overtimePlan.get("ksrq") + " " + overtimePlan.get("kssj");
                            String kssj3 = Utils.getkssjTime(resultList.get(j - 1), e.getKey());
                            if (DateUtil.getTime(kssj1).compareTo(DateUtil.getTime(kssj2)) >= 0 && DateUtil.getTime(kssj3).compareTo(DateUtil.getTime(kssj2)) <= 0) {
                                resultList.add(j, map);
                                break;
                            }
                        }
                    }
                } else {
                    resultList.add(map);
                }
            }
        }
        log.info("SchedulingResults : [{}]", resultMap);
        return resultMap;
    }

    /**
     * Gives callers a map to read without null checks. Writes to the returned empty map are not
     * kept anywhere.
     */
    private Map<String, Object> firstRow(List<Map<String, Object>> rows) {
        if (rows == null || rows.isEmpty() || rows.get(0) == null) {
            return new HashMap<>();
        }
        return rows.get(0);
    }

    public List<Map<String, Object>> mergeAskForLeaveAndEvctionSchedule (List<Map<String, Object>> askForLeaveAndEvctionSchedule, String analysisDate) {
        // Sorts by each segment's start time, resolved against the analysis date and converted to
        // epoch milliseconds at a UTC+8 offset.
        askForLeaveAndEvctionSchedule = askForLeaveAndEvctionSchedule.stream().sorted(Comparator.comparing(e -> DateUtil.getTime(Utils.getkssjTime(e, analysisDate)).toInstant(ZoneOffset.of("+8")).toEpochMilli())).collect(Collectors.toList());
        for (int i = 0; i < askForLeaveAndEvctionSchedule.size() - 1; i++) {
            // Merges only when one segment's dtjssj string exactly equals a later segment's
            // dtkssj. Overlapping but not touching segments stay separate, and the merged maps are
            // changed in place.
            String beforeDtjssj = askForLeaveAndEvctionSchedule.get(i).get("dtjssj").toString();
            for (int j = i + 1; j < askForLeaveAndEvctionSchedule.size(); j++) {
                String dtkssj = askForLeaveAndEvctionSchedule.get(j).get("dtkssj").toString();
                String dtjssj = askForLeaveAndEvctionSchedule.get(j).get("dtjssj").toString();
                //前一段结束时间与后一段开始时间相同则合并
                if (beforeDtjssj.equals(dtkssj)) {
                    // The earlier segment takes the later one's end, jsdk and thfghlfzs:
                    // 09:00-10:00 plus 10:00-12:00 becomes 09:00-12:00.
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
