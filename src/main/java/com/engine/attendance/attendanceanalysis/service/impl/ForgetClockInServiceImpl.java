/*
 * Builds the missed-clock-in result for one class segment. It picks an item of the missed-card
 * type that applies to the segment's date type, and falls back to the system absence item when
 * none applies. It then turns the segment's full length into an item duration using that item's
 * conversion rate and unit. The result is a one-element list, or an empty list when no item is
 * found.
 */
package com.engine.attendance.attendanceanalysis.service.impl;

import com.engine.attendance.attendanceanalysis.service.ForgetClockInService;
import com.engine.attendance.enums.AccountingUnitEnum;
import com.engine.attendance.enums.AttendanceItemTypeEnum;
import com.engine.attendance.enums.SystemItemEnum;
import com.engine.common.util.CommonUtil;
import com.engine.common.util.DateUtil;
import com.engine.common.util.Utils;
import com.engine.core.impl.Service;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import weaver.general.Util;

/**
 * 漏卡
 */
public class ForgetClockInServiceImpl extends Service implements ForgetClockInService {

    @Override
    public List<Map<String, Object>> forgetClockIn(Map<String, Object> params) {
        Map<String, Object> classInfo = (Map<String, Object>) params.get("classInfo");
        List<Map<String, Object>> attendanceItems = (List<Map<String, Object>>) params.get("attendanceItems");
        String analysisDate = Util.null2String(params.get("analysisDate"));
        String rqlx = Util.null2String(classInfo.get("rqlx"));
        List<Map<String, Object>> resultList = Lists.newArrayList();

        //漏卡项目（适用日期类型为空时适用全部）
        List<Map<String, Object>> missCardItems = attendanceItems.stream()
                .filter(e -> AttendanceItemTypeEnum.MISSE_CARD.getKey().equals(Util.null2String(e.get("xmlx"))))
                .filter(e -> "".equals(Util.null2String(e.get("syrqlx"))) || CommonUtil.ifContainStr(Util.null2String(e.get("syrqlx")), rqlx, ","))
                .collect(Collectors.toList());
        //不存在则为缺勤
        if (missCardItems.size() == 0) {
            // Matched on the key field rather than xmlx, so this fallback does not depend on the
            // date type.
            missCardItems = attendanceItems.stream().filter(e -> SystemItemEnum.MISSING_ABSENTEEISM.getKey().equals(e.get("key"))).collect(Collectors.toList());
        }
        if (missCardItems.size() == 0) {
            return resultList;
        }
        // Only the first matching item is used, so list order decides among several applicable
        // items. hsl must be numeric, or Double.valueOf throws.
        Map<String, Object> item = missCardItems.get(0);
        double hsl = Double.valueOf(Util.null2String(item.get("hsl")));
        String hsdw = Util.null2String(item.get("hsdw"));
        //按整个班段计（按次核算时为一次）
        int between = DateUtil.getBetWeenMinutes(Utils.getkssjTime(classInfo, analysisDate), Utils.getjssjTime(classInfo, analysisDate));

        Map<String, Object> missCard = Maps.newHashMap();
        missCard.put("item", item.get("key"));
        missCard.put("itemduration", Utils.getItemduration(hsl, hsdw, between, AccountingUnitEnum.MINUTES));
        missCard.put("betweenMinutes", between);
        // Stores the enum constant itself, not its key string.
        missCard.put("itemType", AttendanceItemTypeEnum.MISSE_CARD);
        missCard.put("hsdw", hsdw);
        missCard.put("hsl", hsl);
        resultList.add(missCard);
        return resultList;
    }
}
