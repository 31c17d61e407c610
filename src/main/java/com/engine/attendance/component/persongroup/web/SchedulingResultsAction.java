/*
 * Exposes an HTTP endpoint that matches a schedule row to a shift using the person's clock-ins. It
 * reads the row's bcrq and loads that person's clock-ins from the day before to the day after. It
 * passes them, with the row id, to ShiftService.punchMatchShift and copies six fields of the
 * result into the response JSON.
 */
package com.engine.attendance.component.persongroup.web;

import com.alibaba.fastjson.JSONObject;
import com.engine.attendance.attendanceanalysis.service.ShiftService;
import com.engine.attendance.attendanceanalysis.service.impl.ShiftServiceImpl;
import com.engine.common.util.DateUtil;
import com.engine.common.util.DbTools;
import com.engine.common.util.ParamUtil;
import com.engine.common.util.ServiceUtil;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.core.Context;
import javax.ws.rs.core.MediaType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weaver.general.Util;

/**
 * 排班结果
 */
public class SchedulingResultsAction {
    private static final Logger log = LoggerFactory.getLogger(SchedulingResultsAction.class);

    /**
     * 核心班组排班（id：uf_pbjg 行，userId：人员）按打卡匹配班次
     */
    @POST
    @Path("/punchMatchShift")
    @Produces(MediaType.TEXT_PLAIN)
    public String punchMatchShift(@Context HttpServletRequest request) {
        Map<String, Object> apidatas = Maps.newHashMap();
        try {
            Map<String, Object> params = ParamUtil.request2Map(request);
            String id = Util.null2String(params.get("id"));
            String userId = Util.null2String(params.get("userId"));
            // An unknown id gives an empty bcrq here instead of an exception from findFirst.
            String bcrq = Util.null2String(DbTools.getSqlToList("select bcrq from uf_pbjg where id = ?", id).stream()
                    .findFirst().orElse(Maps.newHashMap()).get("bcrq"));
            //排班日期前一天到后一天的打卡
            List<Map<String, Object>> clockInData = DbTools.getSqlToList("select userid,signdate,signtime from hrmschedulesign " +
                    "where userid = ? and signdate >= ? and signdate <= ? order by signdate,signtime", userId, DateUtil.beforeDay(bcrq, 1), DateUtil.AfterDay(bcrq, 1));
            ShiftService shiftService = ServiceUtil.getService(ShiftServiceImpl.class);
            Map<String, Object> result = shiftService.punchMatchShift(userId, id, clockInData);
            // A null result leaves only api_status in the response. Otherwise all six keys are
            // copied, with null values for any keys the result lacks.
            if (result != null) {
                for (String key : new String[]{"bcId", "judgePartA", "judgePartB", "judgePartC", "judgePartD", "judgePartE"}) {
                    apidatas.put(key, result.get(key));
                }
            }
            apidatas.put("api_status", true);
        } catch (Exception e) {
            log.error("punchMatchShift error", e);
            apidatas.put("api_status", false);
            apidatas.put("api_errormsg", e.getMessage());
        }
        return JSONObject.toJSONString(apidatas);
    }
}
