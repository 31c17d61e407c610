/*
 * Works out a staff member's allowance effects for an analysis date, then uses a delay in minutes
 * to trim the earliest recorded late-arrival segment. allowanceHandle reads the previous day's
 * active allowance rows and looks up the settings for each allowance type. It returns either an
 * ifnotWork flag or minutes per type, plus their total as delayMinute. removeAbnormal takes that
 * delayMinute, moves the earliest late segment's start forward by it, and swaps the late entry in
 * abnormalClockInList for a recomputed one. Every path of removeAbnormal returns null, so its
 * effect is the in-place change to the list.
 */
package com.engine.attendance.attendanceanalysis.service.impl;

import com.engine.attendance.attendanceanalysis.cmd.item.AbsenteeismItemCmd;
import com.engine.attendance.attendanceanalysis.cmd.item.BeLateItemCmd;
import com.engine.attendance.attendanceanalysis.service.AllowanceService;
import com.engine.attendance.enums.AccountingUnitEnum;
import com.engine.attendance.enums.AttendanceItemTypeEnum;
import com.engine.attendance.enums.CheckBoxEnum;
import com.engine.attendance.enums.SystemItemEnum;
import com.engine.attendance.enums.WorkForTimeEnum;
import com.engine.common.util.DateUtil;
import com.engine.common.util.DbTools;
import com.engine.common.util.Utils;
import com.engine.core.impl.Service;
import com.google.common.collect.Maps;

import java.time.ZoneOffset;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import weaver.general.Util;

public class AllowanceServiceImpl extends Service implements AllowanceService {
    @Override
    public Map<String, Object> allowanceHandle(Map<String, Object> param) {
        String userId = Util.null2String(param.get("userId"));
        String analysisDate = Util.null2String(param.get("analysisDate"));

        Map<String, Object> resultMap = Maps.newHashMap();

        // 获取员工前一天津贴信息
        String sql = "select jtlx,sc,zt from uf_jcl_kq_cqjt where zt=1 and yg=? and rq=?";
        // Allowance rows are read for the day before analysisDate, and only rows with zt=1 are
        // used.
        List<Map<String, Object>> allowanceList = DbTools.getSqlToList(sql, userId, DateUtil.beforeDay(analysisDate, 1L));
        // With no allowance rows an empty map is returned, so callers see neither ifnotWork nor
        // delayMinute.
        if (allowanceList.size() == 0) {
            return resultMap;
        }

        // 根据津贴明细的津贴类型id查询设置
        Set<String> allowances = allowanceList.stream().map(e -> e.get("jtlx").toString()).collect(Collectors.toSet());
        // Rows are grouped by allowance type so that durations of the same type can be summed, and
        // the type ids are joined straight into the IN clause of the settings query.
        Map<String, List<Map<String, Object>>> allowanceGroupByList = allowanceList.stream().collect(Collectors.groupingBy(e -> e.get("jtlx").toString()));
        sql = "select id,csjthdclfs,tcscws,hsdw from uf_jcl_kq_kqxm where id in (" + String.join(",", allowances) + ")";
        List<Map<String, Object>> itemList = DbTools.getSqlToList(sql);
        // Settings are grouped by id, and each allowance type later uses the first row of its
        // group.
        Map<String, List<Map<String, Object>>> itemGroupbyList = itemList.stream().collect(Collectors.groupingBy(e -> e.get("id").toString()));

        // 处理津贴信息
        allowanceGroupByList.entrySet().forEach(e -> {
            String jtlx = e.getKey(); //津贴类型id
            List<Map<String, Object>> list = e.getValue();
            Map<String, Object> item = itemGroupbyList.get(jtlx).get(0);

            String csjthdclfs = Util.null2String(item.get("csjthdclfs"));
            String tcscws = Util.null2String(item.get("tcscws"));
            String hsdw = Util.null2String(item.get("hsdw"));

            // A csjthdclfs of 1 marks the shift as not worked, and 2 extends the clock-in
            // allowance. Any other value adds nothing to the result.
            if ("1".equals(csjthdclfs)) {// 当前班次不工作
                resultMap.put("ifnotWork", "true");
            } else if ("2".equals(csjthdclfs)){ // 延长打卡时长
                // 计算总时长
                double scsum = list.stream().mapToDouble(f -> Double.valueOf(f.get("sc").toString())).sum();
                // 将时长转换
                scsum = Utils.converTimeToMinute(scsum, hsdw);
                // 计算策略
                double multiple = Double.valueOf(tcscws);

                // The summed sc values are converted to minutes using hsdw and multiplied by
                // tcscws. For example, a converted 60 minutes with tcscws 1.5 stores 90 under the
                // type id.
                resultMap.put(jtlx, Utils.multiply(scsum, multiple));
            }
        });

        // 没有需要停止分析的情况下，计算时长之和
        if (resultMap.get("ifnotWork") == null) {
            double delayMinute = 0;
            for (Map.Entry<String, Object> entry : resultMap.entrySet()) {
                delayMinute += Double.valueOf(String.valueOf(entry.getValue()));
            }
            resultMap.put("delayMinute", delayMinute);
        }

        return resultMap;
    }

    @Override
    public Map<String, Object> removeAbnormal(Map<String, Object> param) {
        // abnormalClockInList is changed in place: entries are removed from it and added to it.
        List<Map<String, Object>> abnormalClockInList = (List<Map<String, Object>>) param.get("abnormalClockInList");
        List<Map<String, Object>> scheduleResult = (List<Map<String, Object>>) param.get("scheduleResult");
        String analysisDate = Util.null2String(param.get("analysisDate"));
        List<Map<String, Object>> attendanceItems = (List<Map<String, Object>>) param.get("attendanceItems");
        // delayMinute is parsed as a double and truncated, so 90.6 becomes 90. The value must be
        // present, because an empty string fails to parse.
        int delayMinute = Double.valueOf(Util.null2String(param.get("delayMinute"))).intValue();

        // 将异常打卡数据中的迟到单独抽出
        List<Map<String, Object>> lateList = abnormalClockInList.stream().filter(e -> AttendanceItemTypeEnum.LATE.equals(e.get("itemType")) && (Boolean)e.get("record")).collect(Collectors.toList());

        // 按时段排序
        lateList = lateList.stream().sorted(Comparator.comparing(e -> DateUtil.getTime(e.get("classStartTime").toString()).toInstant(ZoneOffset.of("+8")).toEpochMilli())).collect(Collectors.toList());

        // 无迟到则无需剔除
        if (lateList.isEmpty()) {
            // Late entries are counted only when their record flag is true, and they are sorted by
            // classStartTime read at UTC+8. If there are none, the list stays untouched.
            return null;
        }
        // 最早一段迟到的数据(只处理此项的数据)
        Map<String, Object> lateMap = lateList.get(0);

        // delayMinute 大于 0 说明需要处理
        if (delayMinute > 0) {
            // 获取迟到时间段
            String classStartTime = Util.null2String(lateMap.get("classStartTime"));
            // Every LATE entry that shares this classStartTime is removed. The start then moves
            // forward by delayMinute, for example from 08:00 to 08:30 with a delay of 30. A
            // replacement is built only while the new start is still before classEndTime, and
            // between holds the remaining minutes less rest time.
            String classEndTime = Util.null2String(lateMap.get("classEndTime"));

            // 删除该段异常数据
            abnormalClockInList.removeIf(abnormalClockIn -> abnormalClockIn.get("itemType").equals(AttendanceItemTypeEnum.LATE) && abnormalClockIn.get("classStartTime").equals(lateMap.get("classStartTime")));

            // 判断裁剪后的开始时间是否小于结束时间
            String newClassStartTime = DateUtil.AfterMinutes(classStartTime, delayMinute);

            // 裁剪后的开始时间大于等于结束时间则不在产生事件
            if (DateUtil.getTime(newClassStartTime).compareTo(DateUtil.getTime(classEndTime)) < 0) {
                // 判断该时间段裁剪后是否产生迟到
                int between = Utils.removeRestTime(newClassStartTime, classEndTime, scheduleResult, analysisDate);

                // The item commands receive the trimmed minutes, the date type from the first
                // schedule row, and the work-time context.
                Map<String, Object> lateParams = Maps.newHashMap();
                lateParams.put("attendanceItems", attendanceItems);
                lateParams.put("time", between);
                lateParams.put("rqlx", scheduleResult.get(0).get("rqlx"));
                lateParams.put("workfor", WorkForTimeEnum.WORK_TIME.getKey());

                // A late item that matches the trimmed minutes is tried first, then an absenteeism
                // item.
                Map<String, Object> result = commandExecutor.execute(new BeLateItemCmd(lateParams));
                List<Map<String, Object>> workTimeBeLateItems = (List<Map<String, Object>>) result.get("attendanceItems");
                if (workTimeBeLateItems.size() == 0) {
                    workTimeBeLateItems = (List<Map<String, Object>>) commandExecutor.execute(new AbsenteeismItemCmd(lateParams)).get("attendanceItems");
                }
                // 兜底
                if (workTimeBeLateItems.size() == 0) {
                    // As a last resort the system missing-absenteeism item is used, with stepped
                    // deduction forced and both the start and the step set to 1. This writes into
                    // that item's map inside the shared attendanceItems, and it requires the item
                    // to be present there.
                    workTimeBeLateItems = attendanceItems.stream().filter(e -> SystemItemEnum.MISSING_ABSENTEEISM.getKey().equals(e.get("key"))).collect(Collectors.toList());
                    workTimeBeLateItems.get(0).put("kczgsc", CheckBoxEnum.CHECKED.getKey());
                    workTimeBeLateItems.get(0).put("qbkcsc", "1");
                    workTimeBeLateItems.get(0).put("cckcbc", "1");
                }
                if (workTimeBeLateItems.size() > 0) {
                    Map<String, Object> saveWorkTimeBeLateParam = Maps.newHashMap();

                    double hsl = Double.valueOf(Util.null2String(workTimeBeLateItems.get(0).get("hsl")));
                    String hsdw = Util.null2String(workTimeBeLateItems.get(0).get("hsdw"));
                    String kczgsc = Util.null2String(workTimeBeLateItems.get(0).get("kczgsc"));
                    // Stepped deduction: with qbkcsc 10 and between 7, between becomes 10. With
                    // between 23, the 13 excess minutes go through getItemduration with cckcbc as
                    // the rate in minutes, and its integer part plus 10 becomes between.
                    if (CheckBoxEnum.CHECKED.getKey().equals(kczgsc)) { // 按起步扣除时长及超出部分步长计算时长
                        int qbkcsc = Integer.valueOf(Util.null2String(workTimeBeLateItems.get(0).get("qbkcsc")));
                        int cckcbc = Integer.valueOf(Util.null2String(workTimeBeLateItems.get(0).get("cckcbc")));
                        if(between <= qbkcsc) {
                            between = qbkcsc;
                        } else {
                            int deductionDuration = between - qbkcsc; // 时长超出部分
                            between = Double.valueOf(Utils.getItemduration(cckcbc, AccountingUnitEnum.MINUTES.getKey(), deductionDuration, AccountingUnitEnum.MINUTES)).intValue() + qbkcsc;
                        }
                    }
                    // The final minutes are converted into the item's unit using its rate hsl.
                    double itemduration = Utils.getItemduration(hsl, hsdw, between, AccountingUnitEnum.MINUTES);
                    // The replacement entry keeps the original segment bounds, point time, bdlx
                    // and record flag of the earliest late entry, but takes its item, minutes and
                    // rates from the recomputed item.
                    saveWorkTimeBeLateParam.put("item", workTimeBeLateItems.get(0).get("key"));
                    saveWorkTimeBeLateParam.put("itemduration", itemduration);
                    saveWorkTimeBeLateParam.put("betweenMinutes", between);
                    saveWorkTimeBeLateParam.put("itemType", AttendanceItemTypeEnum.LATE);
                    saveWorkTimeBeLateParam.put("hsdw", hsdw);
                    saveWorkTimeBeLateParam.put("hsl", hsl);
                    saveWorkTimeBeLateParam.put("kczgsc", kczgsc);
                    saveWorkTimeBeLateParam.put("classStartTime", classStartTime);
                    saveWorkTimeBeLateParam.put("classEndTime", classEndTime);
                    saveWorkTimeBeLateParam.put("pointTime", lateMap.get("pointTime"));
                    saveWorkTimeBeLateParam.put("bdlx", lateMap.get("bdlx"));
                    saveWorkTimeBeLateParam.put("record", lateMap.get("record"));
                    abnormalClockInList.add(saveWorkTimeBeLateParam);
                }
            }
        }

        // The result reaches the caller only through the changed abnormalClockInList.
        return null;
    }
}
