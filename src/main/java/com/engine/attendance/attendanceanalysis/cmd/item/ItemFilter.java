/*
 * Narrows a person's attendance item list to the items usable for one item type, segment, date
 * type and minute count. Callers pass the shared params map and an item type. filter reads the
 * candidate list and three criteria from the map. It returns a new map that holds only the
 * matching items, under the same attendanceItems key.
 */
package com.engine.attendance.attendanceanalysis.cmd.item;

import com.engine.attendance.enums.AttendanceItemTypeEnum;
import com.engine.common.util.CommonUtil;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import weaver.general.Util;

/**
 * 从人员的考勤项目中筛选适用的项目：项目类型、作用时段、适用日期类型、分钟数范围
 */
class ItemFilter {

    /**
     * A missing attendanceItems list gives an empty result instead of a failure. Each criterion is
     * skipped when its value is empty: on the item side for zysd and syrqlx, and on the request
     * side for time. A non-numeric time makes Double.parseDouble throw.
     */
    @SuppressWarnings("unchecked")
    static Map<String, Object> filter(Map<String, Object> params, AttendanceItemTypeEnum itemType) {
        List<Map<String, Object>> attendanceItems = (List<Map<String, Object>>) params.get("attendanceItems");
        String workfor = Util.null2String(params.get("workfor"));
        String rqlx = Util.null2String(params.get("rqlx"));
        String time = Util.null2String(params.get("time"));

        List<Map<String, Object>> items = attendanceItems == null ? Lists.newArrayList() : attendanceItems.stream().filter(e -> {
            String zysd = Util.null2String(e.get("zysd"));
            String syrqlx = Util.null2String(e.get("syrqlx"));
            return itemType.getKey().equals(Util.null2String(e.get("xmlx")))
                    && ("".equals(zysd) || zysd.equals(workfor))
                    && ("".equals(syrqlx) || CommonUtil.ifContainStr(syrqlx, rqlx, ","))
                    && ("".equals(time) || inTimeRange(e, Double.parseDouble(time)));
        }).collect(Collectors.toList());

        Map<String, Object> result = Maps.newHashMap();
        result.put("attendanceItems", items);
        return result;
    }

    // 分钟数在 zxfzs ~ zdfzs 之间（为空不限）
    private static boolean inTimeRange(Map<String, Object> item, double time) {
        String zxfzs = Util.null2String(item.get("zxfzs"));
        String zdfzs = Util.null2String(item.get("zdfzs"));
        // Both bounds are inclusive, so with zxfzs 30 and zdfzs 60 a time of 30 or 60 matches and
        // 61 does not.
        return ("".equals(zxfzs) || Double.parseDouble(zxfzs) <= time) && ("".equals(zdfzs) || time <= Double.parseDouble(zdfzs));
    }
}
