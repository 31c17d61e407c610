/*
 * Exposes an HTTP endpoint that reruns attendance analysis for one or more people. For each user
 * it loads clock-ins and the person's attendance items, plus the schedule when dates are given,
 * over a range widened beyond the requested dates. It then removes earlier analysis-made overtime
 * results and hands the data to AttendanceAnalysisWrapper. The response JSON carries api_status
 * and, on failure, the exception message.
 */
package com.engine.attendance.attendanceanalysis.web;

import com.alibaba.fastjson.JSONObject;
import com.engine.attendance.attendanceanalysis.service.UtilService;
import com.engine.attendance.attendanceanalysis.service.impl.UtilServiceImpl;
import com.engine.attendance.attendanceanalysis.wrapper.AttendanceAnalysisWrapper;
import com.engine.attendance.attendanceplan.service.AttendancePlanService;
import com.engine.attendance.attendanceplan.service.impl.AttendancePlanServiceImpl;
import com.engine.attendance.enums.AttendanceItemTypeEnum;
import com.engine.common.util.DateUtil;
import com.engine.common.util.DbTools;
import com.engine.common.util.ParamUtil;
import com.engine.common.util.ServiceUtil;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weaver.conn.RecordSet;
import weaver.general.Util;

/**
 * 考勤分析
 */
public class AttendanceanalysisAction {
    private static final Logger log = LoggerFactory.getLogger(AttendanceanalysisAction.class);

    /**
     * 分析人员（userId，多个以逗号分隔）在 startDate~endDate 的考勤；不传日期时分析前一天和前两天
     */
    @POST
    @Path("/attendanceAnalysis")
    @Produces(MediaType.TEXT_PLAIN)
    public String attendanceAnalysis(@Context HttpServletRequest request) {
        Map<String, Object> apidatas = Maps.newHashMap();
        try {
            Map<String, Object> params = ParamUtil.request2Map(request);
            String startDate = Util.null2String(params.get("startDate"));
            String endDate = Util.null2String(params.get("endDate"));
            // With a start date alone, a single day is analysed. If startDate is empty, endDate is
            // ignored, because analysis treats an empty start as the no-date case.
            if ("".equals(endDate)) {
                endDate = startDate;
            }
            // Blank entries, such as one left by a trailing comma, are skipped. An exception for
            // one user ends the loop, so later users in the list are not analysed.
            for (String userId : Util.null2String(params.get("userId")).split(",")) {
                if (!"".equals(userId.trim())) {
                    analysis(userId.trim(), startDate, endDate);
                }
            }
            apidatas.put("api_status", true);
        } catch (Exception e) {
            log.error("attendanceAnalysis error", e);
            apidatas.put("api_status", false);
            apidatas.put("api_errormsg", e.getMessage());
        }
        return JSONObject.toJSONString(apidatas);
    }

    private void analysis(String userId, String startDate, String endDate) {
        AttendanceAnalysisWrapper attendanceAnalysisWrapper = ServiceUtil.getService(AttendanceAnalysisWrapper.class);
        // Created once per user and passed to every wrapper call, including each day of the loop
        // below, so all of those calls see the same map.
        Map<String, Map<String, Object>> clockInTimeMap = Maps.newHashMap();
        boolean noDate = "".equals(startDate);
        //不传日期时为前四天到今天（与 attendanceAnalysis 的排班范围一致），否则前后各多取一天
        String fromDate = noDate ? DateUtil.getCurrentDateMinusDay(4) : DateUtil.beforeDay(startDate, 1);
        // For startDate D and endDate D+2, this loads data from D-1 to D+3, while deletion and
        // analysis cover only D to D+2.
        String toDate = noDate ? DateUtil.getCurrentDate() : DateUtil.AfterDay(endDate, 1);

        //打卡数据
        List<Map<String, Object>> dataList = DbTools.getSqlToList("select userid,signdate,signtime from hrmschedulesign " +
                "where userid = ? and signdate >= ? and signdate <= ? order by signdate,signtime", userId, fromDate, toDate);
        //考勤项目，其中综合工时项目
        Map<String, Object> itemParam = Maps.newHashMap();
        itemParam.put("startDate", fromDate);
        itemParam.put("endDate", toDate);
        itemParam.put("resourceId", userId);
        AttendancePlanService attendancePlanService = ServiceUtil.getService(AttendancePlanServiceImpl.class);
        // Only the map's data entry is used; the WORK_HOUR items are also passed to the wrapper as
        // a separate list.
        List<Map<String, Object>> attendanceItems = (List<Map<String, Object>>) attendancePlanService.getAttendanceItemsByPerson(itemParam).get("data");
        List<Map<String, Object>> workHourItems = attendanceItems.stream().filter(e -> AttendanceItemTypeEnum.WORK_HOUR.getKey()
                .equals(Util.null2String(e.get("xmlx")))).collect(Collectors.toList());
        if (noDate) {
            // In the no-date case, results are deleted only for the two previous days, although
            // data is loaded for the five days ending today.
            removeOvertimeResults(userId, DateUtil.getCurrentDateMinusDay(2), DateUtil.getCurrentDateMinusDay(1));
            attendanceAnalysisWrapper.attendanceAnalysis(userId, dataList, attendanceItems, workHourItems, clockInTimeMap);
            return;
        }
        //排班结果
        Map<String, Object> classesParamMap = Maps.newHashMap();
        classesParamMap.put("tableName", "uf_pbjg");
        classesParamMap.put("startDate", fromDate);
        classesParamMap.put("endDate", toDate);
        classesParamMap.put("pblx", "0");
        classesParamMap.put("pbdx", userId);
        classesParamMap.put("attendanceItems", attendanceItems);
        UtilService utilService = ServiceUtil.getService(UtilServiceImpl.class);
        Map<String, Object> schedulMap = utilService.getSchedulingInFormation(classesParamMap);
        // Runs after the schedule is loaded and before the day loop, so results of source '4' for
        // the requested dates are cleared before the wrapper analyses those dates again.
        removeOvertimeResults(userId, startDate, endDate);
        // Each day from startDate to endDate inclusive gets one call, each with the same widened
        // data lists and schedule map.
        for (String date = startDate; date.compareTo(endDate) <= 0; date = DateUtil.AfterDay(date, 1)) {
            attendanceAnalysisWrapper.attendanceAnalysisForApi(userId, date, dataList, attendanceItems, schedulMap, workHourItems, clockInTimeMap);
        }
    }

    /** 重新分析前删除这些日期由考勤分析生成（jbjgly=4）的加班结果 */
    private void removeOvertimeResults(String userId, String startDate, String endDate) {
        // Deletes only this person's rows with jbjgly '4' whose sjksrq falls in the inclusive
        // range; results from other sources are kept.
        new RecordSet().executeUpdate("delete from uf_jcl_kq_jbjg where jbry = ? and jbjgly = '4' and sjksrq >= ? and sjksrq <= ?", userId, startDate, endDate);
    }
}
