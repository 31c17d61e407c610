/*
 * Builds, for one scheduled person and date range, a per-date list of shift segments merged with
 * overtime plans. The scheduling rows are grouped by shift id and by date. Each shift's detail
 * segments are loaded in one parameterized query and copied onto every date that uses the shift,
 * and adjustWorkOverTimeClass sets punch flags on overtime-type segments. Overtime plans for pbdx
 * between startDate and endDate then become OVERTIME_PLAN segments, each inserted into its date's
 * list by start time. The returned map holds schedulingMapBydate and schedulingResultsMap, both
 * keyed by date string.
 */
package com.engine.attendance.attendanceanalysis.cmd;

import com.engine.attendance.attendanceanalysis.cmd.item.WorkOvertimeItemCmd;
import com.engine.attendance.enums.CheckBoxEnum;
import com.engine.attendance.enums.ClassBelongToEnum;
import com.engine.attendance.enums.ClassSegmentTypeEnum;
import com.engine.attendance.enums.WorkForTimeEnum;
import com.engine.common.biz.AbstractCommonCommand;
import com.engine.common.cmd.GetDateCmd;
import com.engine.common.entity.BizLogContext;
import com.engine.common.util.DateUtil;
import com.engine.common.util.DbTools;
import com.engine.common.util.Utils;
import com.engine.core.interceptor.CommandContext;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weaver.general.Util;

/**
 * The command reads these keys from params: attendanceItems, schedulingResultsMap (with a data
 * list), pbdx, startDate and endDate.
 */
public class GetScheduleResultListCmd  extends AbstractCommonCommand<Map<String, Object>> {
    private static final Logger log = LoggerFactory.getLogger(GetScheduleResultListCmd.class);

    /**
     * Keeps the caller's parameter map as is; execute reads from it directly.
     */
    public GetScheduleResultListCmd(Map<String, Object> params) {
        this.params = params;
    }

    /**
     * Returns null, so the command supplies no business log context.
     */
    public BizLogContext getLogContext() {
        return null;
    }

    @SuppressWarnings("unchecked")
    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        //参数
        List<Map<String, Object>> attendanceItems = (List<Map<String, Object>>) params.get("attendanceItems");
        // schedulingResultsMap must be present and its data entry must be a list, or the cast and
        // the size call below fail.
        Map<String, Object> schedulingResultsMap = (Map<String, Object>) params.get("schedulingResultsMap");
        List<Map<String, Object>> schedulingResultsList = (List<Map<String, Object>>) schedulingResultsMap.get("data");

        // 过滤出排班信息
        schedulingResultsList = Utils.getSchedulingList(schedulingResultsList);

        Map<String, Object> schedulMap = Maps.newHashMap();
        String glpb = "";
        // glpb is taken from the first filtered row only; with no rows it stays empty and is
        // passed that way to the calendar lookup.
        if (schedulingResultsList.size() > 0) {
            glpb = Util.null2String(schedulingResultsList.get(0).get("pbgl"));
        }

        //班次信息ID
        Map<String, List<Map<String, Object>>> schedulingMap = schedulingResultsList.stream().collect(Collectors.groupingBy(e -> Util.null2String(e.get("bcxx")).split("-")[0]));
        // This date grouping is returned to the caller and is reused for overtime plans, which
        // take the shift id, bcsdxx and sfxx of their date from it.
        Map<String, List<Map<String, Object>>> schedulingMapBydate = schedulingResultsList.stream().collect(Collectors.groupingBy(e -> Util.null2String(e.get("bcrq"))));

        schedulMap.put("schedulingMapBydate", schedulingMapBydate);

        // Maps each date string to its ordered segment list, filled first with shift segments and
        // then with overtime plans.
        Map<String, List<Map<String, Object>>> resultMap = Maps.newHashMap();

        //根据班次信息，遍历每个班次包含的班次详细信息，循环
        String sql = "select a.id bcxx,a.edsc,a.zgzsc,a.bcsdxx,a.sfdx,a.sfkt,b.bdlx,a.btgz,a.fgsjd,a.zddxfz,a.dxhs,b.kssj dtkssj,b.jssj dtjssj,b.ksdk,b.jsdk,b.tqdkfzs," +
                "b.thdkfzs,b.edxss,b.sfdx dtsfdx,b.zddxfz dtzddxfz,b.dxhs dtdxhs,b.gsrq from uf_jcl_kq_bcxx a left join uf_jcl_kq_bcxx_dt1 b on a.id=b.mainid where a.id in (";

        // Gets one placeholder per distinct non-empty shift id, so three ids give ?,?,? once the
        // trailing comma is cut below.
        String bcxxIds = "";
        // 班次信息ID作为参数传入，in 子句中只拼接占位符
        List<Object> bcxxIdParams = Lists.newArrayList();
        for (Map.Entry<String, List<Map<String, Object>>> entry : schedulingMap.entrySet()) {
            if (!entry.getKey().equals("")) {
                bcxxIds += "?,";
                bcxxIdParams.add(entry.getKey());
            }
        }

        List<Map<String, Object>> dataList = Lists.newArrayList();
        // With no ids the query is skipped, because an empty in list is not valid SQL and there
        // would be no segments to copy.
        if (!"".equals(bcxxIds)) {
            bcxxIds = bcxxIds.substring(0, bcxxIds.length() - 1);
            // Ordering by gsrq and then kssj keeps each shift's segments in belonging-day and
            // start-time order, and the overtime insertion below compares against the first and
            // last of them.
            sql += bcxxIds + ") order by b.gsrq,b.kssj";

            dataList = DbTools.getSqlToList(sql, bcxxIdParams.toArray());


            //根据班次信息ID来进行分组
            Map<String, List<Map<String, Object>>> dataMap = dataList.stream().collect(Collectors.groupingBy(e -> Util.null2String(e.get("bcxx"))));
            // The lambda can capture this copy but not attendanceItems itself, because that
            // variable is reassigned in the overtime loop and so is not effectively final.
            List<Map<String,Object>> finalAttendanceItems = attendanceItems;
            dataMap.entrySet().forEach(e -> {
                List<Map<String, Object>> schedulingList = schedulingMap.get(e.getKey());
                List<Map<String, Object>> bcxxs = e.getValue();
                // Each date using the shift gets fresh copies of the segment rows, so the per-date
                // rqlx, sfxx and punch flags set here stay separate between dates.
                for (Map<String, Object> scheduling : schedulingList) {
                    String bcrq = Util.null2String(scheduling.get("bcrq"));
                    String rqlx = Util.null2String(scheduling.get("rqlx"));
                    String sfxx = Util.null2String(scheduling.get("sfxx"));
                    List<Map<String, Object>> classs = Lists.newArrayList();
                    for (Map<String, Object> bcxx : bcxxs) {
                        Map<String, Object> newMap = Maps.newHashMap();
                        newMap.putAll(bcxx);
                        newMap.put("rqlx", rqlx);
                        newMap.put("sfxx", sfxx);
                        adjustWorkOverTimeClass(newMap, finalAttendanceItems, commandContext);
                        classs.add(newMap);
                    }
                    // A date holds one shift's segments; if two shift ids share a date, the one
                    // processed later replaces the earlier list.
                    resultMap.put(bcrq,classs);
                }
            });
        }

        //加班  当天日期信息
        sql = "select b.jbry,b.ksrq,b.kssj,a.jblx,b.jsrq,b.jssj,b.jbsc from uf_jcl_kq_jbjh a left join uf_jcl_kq_jbjh_dt1 b on a.id=b.mainid " +
                "where b.jbry =? and b.ksrq>=? and b.ksrq<=? and (b.jbcx=0 or b.jbcx is null)";
        //根据加班日期分组
        Map<String, List<Map<String, Object>>> overtimePlanMap = DbTools.getSqlToList(sql, params.get("pbdx"), params.get("startDate"), params.get("endDate")).stream().collect(Collectors.groupingBy(e -> Util.null2String(e.get("ksrq"))));

        Map<String, Object> dateParam = Maps.newHashMap();
        // Only the year part before the first hyphen of startDate and endDate is passed to the
        // calendar lookup.
        dateParam.put("nd", Util.null2String(params.get("startDate")).split("-")[0]);
        dateParam.put("endNd", Util.null2String(params.get("endDate")).split("-")[0]);
        dateParam.put("glpb", glpb);

        List<Map<String, Object>> list = getDate(dateParam);

        // Collectors.toMap throws IllegalStateException if two calendar rows share the same rq.
        Map<String, String> dateMap = list.stream().collect(Collectors.toMap(e -> Util.null2String(e.get("rq")), e -> Util.null2String(e.get("rqlx"))));

        //将加班详细数据放入到resultMap
        for (Map.Entry<String, List<Map<String, Object>>> e : overtimePlanMap.entrySet()) {
            // A date with overtime but no shift still gets an empty list, so the plan can be added
            // to it.
            if (resultMap.get(e.getKey()) == null) {
                resultMap.put(e.getKey(), Lists.newArrayList());
            }
            List<Map<String, Object>> resultList = resultMap.get(e.getKey());
            List<Map<String, Object>> schedulingdateMap = schedulingMapBydate.get(e.getKey());

            //同一天可有多条加班计划，逐条加入
            for (Map<String, Object> overtimePlan : e.getValue()) {
                Map<String, Object> map = Maps.newHashMap();
                // A plan that ends on a different day than it starts gets sfkt checked; a same-day
                // plan gets it unchecked.
                if (!overtimePlan.get("ksrq").equals(overtimePlan.get("jsrq"))) {
                    map.put("sfkt", CheckBoxEnum.CHECKED.getKey());
                } else {
                    map.put("sfkt", CheckBoxEnum.UNCHECKED.getKey());
                }

                String querySql = "select id,id keyid,ksjbbxydk,jsjbbxydk,tqdkyxfzs,thdkyxfzs,jbwdhlfzs,jbzzhlfzs,tqdkjrjb,thdkjrjb,jbscbdccsqsc,zdkcjcxxsc,ccclfs,rzdjbxss,yzdjbxss,zzdjbxss,jbzdzjqye,jbqsfzs,ccqszhdhsfzs,hsl,hsdw,zrdjb,yesxrq,yekyzq,zdyqsc from uf_jcl_kq_kqxm where id=?";
                // Loads the attendance item that the plan's jblx points to; the key field then
                // copies id on each row.
                attendanceItems = DbTools.getSqlToList(querySql, overtimePlan.get("jblx"));
                attendanceItems.forEach(item -> item.put("key", item.get("id")));
                // With no shift on the date, bcxx defaults to 0 and bcsdxx to empty.
                map.put("bcxx", schedulingdateMap != null && schedulingdateMap.get(0) != null ? schedulingdateMap.get(0).get("bcxx") : "0");
                map.put("bcsdxx", schedulingdateMap != null && schedulingdateMap.get(0) != null ? schedulingdateMap.get(0).get("bcsdxx") : "");
                // The plan takes edsc, sfdx, zddxfz and dxhs from the first segment of the day;
                // when the day has no segments only edsc is set, to 0.
                if (resultList.size() > 0) {
                    map.put("edsc", Util.null2String(resultList.get(0).get("edsc")));
                    map.put("sfdx", Util.null2String(resultList.get(0).get("sfdx")));
                    map.put("zddxfz", Util.null2String(resultList.get(0).get("zddxfz")));
                    map.put("dxhs", Util.null2String(resultList.get(0).get("dxhs")));
                } else {
                    map.put("edsc", "0");
                }
                map.put("bdlx", ClassSegmentTypeEnum.OVERTIME_PLAN.getKey());
                map.put("dtkssj", overtimePlan.get("kssj"));
                map.put("dtjssj", overtimePlan.get("jssj"));
                map.put("ksdk", CheckBoxEnum.UNCHECKED.getKey());
                map.put("jsdk", CheckBoxEnum.UNCHECKED.getKey());
                if (schedulingdateMap != null && schedulingdateMap.size() > 0) {
                    map.put("sfxx", Util.null2String(schedulingdateMap.get(0).get("sfxx")));
                }

                // Defaults are 60 minutes of early and late punch tolerance and no required
                // punches; if the plan's item is found, its values replace them below.
                map.put("tqdkfzs", "60");
                map.put("thdkfzs", "60");
                // rqlx comes from the calendar for that date, not from the scheduling row.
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


                // With two or more segments the plan is placed by start time: before the first
                // segment's start it is prepended, after the last one it is appended, and
                // otherwise it goes at the first index j whose segment starts no earlier and whose
                // previous segment starts no later. For example, with segments at 08:00 and 13:00,
                // a plan at 12:00 is inserted at index 1.
                if (resultList.size() > 1) {
                    String kssjbegin = Utils.getkssjTime(resultList.get(0), e.getKey());
                    String kssjend = Utils.getkssjTime(resultList.get(resultList.size() - 1), e.getKey());
                    // The plan's start timestamp is ksrq joined to kssj with a space, and it is
                    // compared with Utils.getkssjTime values for the first and last segments.
                    String kssj = overtimePlan.get("ksrq") + " " + overtimePlan.get("kssj");
                    if (DateUtil.getTime(kssj).compareTo(DateUtil.getTime(kssjbegin)) < 0) {
                        if (resultList.get(0).get("dtkssj").equals(overtimePlan.get("jssj")) && resultList.get(0).get("ksdk").equals(CheckBoxEnum.CHECKED.getKey()) && map.get("ksdk").equals(CheckBoxEnum.CHECKED.getKey()) && map.get("jsdk").equals(CheckBoxEnum.CHECKED.getKey())) {
                        }
                        resultList.add(0, map);
                    } else if (DateUtil.getTime(kssj).compareTo(DateUtil.getTime(kssjend)) > 0) {
                        if (resultList.get(0).get("dtjssj").equals(overtimePlan.get("kssj")) && resultList.get(0).get("jsdk").equals(CheckBoxEnum.CHECKED.getKey()) && map.get("ksdk").equals(CheckBoxEnum.CHECKED.getKey()) && map.get("jsdk").equals(CheckBoxEnum.CHECKED.getKey())) {
                        }
                        resultList.add(map);
                    } else {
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
                    // 不超过一行
                    resultList.add(map);
                }

            }
        }

        // Overtime plans are already merged in at this point, so each date's list is in final
        // order.
        schedulMap.put("schedulingResultsMap", resultMap);
        log.info("SchedulingResults : [{}]", resultMap);

        return schedulMap;
    }


    /**
     * Fetches calendar rows for the years and glpb in param; the caller reads rq and rqlx from
     * them. GetDateCmd is run with a null context.
     */
    public List<Map<String, Object>> getDate(Map<String, Object> param) {
        //取日历信息
        return (List<Map<String, Object>>) new GetDateCmd(param).execute(null).get("data");
    }

    /**
     * 工作加班 调整考勤项目
     */
    public void adjustWorkOverTimeClass(Map<String, Object> scheduleMap, List<Map<String, Object>> attendanceItems, CommandContext commandContext){
        // Only overtime-type segments are changed, and bdlx must be non-null here because toString
        // is called on it.
        String bdlx = Util.null2String(scheduleMap.get("bdlx"));
        if (Utils.ifOverTimeClassSegment(scheduleMap.get("bdlx").toString())) {
            //加班
            Map<String, Object> getWorkOverTimeParam = Maps.newHashMap();
            getWorkOverTimeParam.put("attendanceItems", attendanceItems);
            getWorkOverTimeParam.put("rqlx", scheduleMap.get("rqlx"));

            List<Map<String, Object>> workTimeBeItems = Lists.newArrayList();
            // Extended, early and in-class overtime look up their item through
            // WorkOvertimeItemCmd, using a workfor code and the date type. Planned overtime uses
            // the items already stored under jblx. Any other overtime type leaves the list empty
            // and nothing changes.
            if (ClassSegmentTypeEnum.EXTENDED_OVERTIME.getKey().equals(bdlx)) {
                // 延时加班 关联到工作延时加班考勤项
                getWorkOverTimeParam.put("workfor", WorkForTimeEnum.DELAY_TO_WORK_OVERTIME.getKey());
                Map<String, Object> result = new WorkOvertimeItemCmd(getWorkOverTimeParam).execute(commandContext);
                workTimeBeItems = (List<Map<String, Object>>)result.get("attendanceItems");
            } else if (ClassSegmentTypeEnum.EARLY_OVERTIME.getKey().equals(bdlx)) {
                // 上班前加班 关联到上班前加班考勤项
                getWorkOverTimeParam.put("workfor", WorkForTimeEnum.EARLY_TO_WORK_OVERTIME.getKey());
                Map<String, Object> result = new WorkOvertimeItemCmd(getWorkOverTimeParam).execute(commandContext);
                workTimeBeItems = (List<Map<String, Object>>)result.get("attendanceItems");
            } else if (ClassSegmentTypeEnum.OVERTIME_PLAN.getKey().equals(bdlx)) {
                // 计划加班 使用加班计划关联的考勤项
                workTimeBeItems = (List<Map<String, Object>>) scheduleMap.get("jblx");
            } else if (ClassSegmentTypeEnum.OVERTIME_IN_CLASS.getKey().equals(bdlx)) {
                // 班中加班 关联到班中加班考勤项
                getWorkOverTimeParam.put("workfor", WorkForTimeEnum.OVERTIME_IN_CLASS.getKey());
                Map<String, Object> result = new WorkOvertimeItemCmd(getWorkOverTimeParam).execute(commandContext);
                workTimeBeItems = (List<Map<String, Object>>)result.get("attendanceItems");
            }

            // Only the first item is read, and flags are only raised to checked: an unchecked item
            // flag leaves the segment's own ksdk or jsdk as they were.
            if (workTimeBeItems.size() > 0) {
                // 从关联的考勤项获取加班开始/结束必须打卡配置, 赋值到当前班次段落中
                String ksjbbxydk = Util.null2String(workTimeBeItems.get(0).get("ksjbbxydk"));
                if (ksjbbxydk.equals(CheckBoxEnum.CHECKED.getKey())) {
                    scheduleMap.put("ksdk",CheckBoxEnum.CHECKED.getKey());
                }

                String jsjbbxydk = Util.null2String(workTimeBeItems.get(0).get("jsjbbxydk"));
                if (jsjbbxydk.equals(CheckBoxEnum.CHECKED.getKey())) {
                    scheduleMap.put("jsdk",CheckBoxEnum.CHECKED.getKey());
                }
            }
        }
    }

}
