/*
 * Gathers the attendance items that apply to one person over a date range. These are all system
 * items, plus the items listed in every plan whose person list contains the person and whose dates
 * overlap the range. Each item is returned as a copy that carries its id under key, in a list
 * stored under data.
 */
package com.engine.attendance.attendanceplan.service.impl;

import com.engine.attendance.attendanceplan.service.AttendancePlanService;
import com.engine.common.util.CommonUtil;
import com.engine.common.util.DbTools;
import com.engine.core.impl.Service;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;

import weaver.general.Util;

/**
 * 考勤方案
 */
public class AttendancePlanServiceImpl extends Service implements AttendancePlanService {

    @Override
    public Map<String, Object> getAttendanceItemsByPerson(Map<String, Object> param) {
        String startDate = Util.null2String(param.get("startDate"));
        String endDate = Util.null2String(param.get("endDate"));
        String resourceId = Util.null2String(param.get("resourceId"));

        //系统考勤项目
        List<Map<String, Object>> dataList = Lists.newArrayList(DbTools.getSqlToList("select * from uf_jcl_kq_kqxm where xmlx='0' order by id"));
        //人员适用且与时间段有交集的考勤方案中的项目
        Set<String> itemIds = Sets.newLinkedHashSet();
        for (Map<String, Object> plan : DbTools.getSqlToList("select ry,kqxm,ksrq,jsrq from uf_jcl_kq_kqfa order by id")) {
            String ksrq = Util.null2String(plan.get("ksrq"));
            String jsrq = Util.null2String(plan.get("jsrq"));
            // Dates are compared as strings and an empty bound is open, so a plan with both ksrq
            // and jsrq empty matches any range. For a range S to E, a plan ending the day before S
            // is excluded.
            if (CommonUtil.ifContainStr(Util.null2String(plan.get("ry")), resourceId, ",")
                    && ("".equals(ksrq) || ksrq.compareTo(endDate) <= 0) && ("".equals(jsrq) || jsrq.compareTo(startDate) >= 0)) {
                for (String id : Util.null2String(plan.get("kqxm")).split(",")) {
                    if (!"".equals(id.trim())) {
                        itemIds.add(id.trim());
                    }
                }
            }
        }
        // Ids already present as system items are dropped so no item is returned twice; the
        // LinkedHashSet also removes repeats across plans.
        dataList.forEach(e -> itemIds.remove(Util.null2String(e.get("id"))));
        if (itemIds.size() > 0) {
            String sql = "select * from uf_jcl_kq_kqxm where id in (" + String.join(",", Collections.nCopies(itemIds.size(), "?")) + ") order by id";
            // The second query is ordered by id, so plan items follow the system items in id
            // order, not in plan order.
            dataList.addAll(DbTools.getSqlToList(sql, itemIds.toArray()));
        }

        List<Map<String, Object>> items = Lists.newArrayList();
        for (Map<String, Object> data : dataList) {
            Map<String, Object> item = Maps.newHashMap(data);
            item.put("key", Util.null2String(data.get("id")));
            items.add(item);
        }
        Map<String, Object> resultMap = Maps.newHashMap();
        resultMap.put("data", items);
        return resultMap;
    }
}
