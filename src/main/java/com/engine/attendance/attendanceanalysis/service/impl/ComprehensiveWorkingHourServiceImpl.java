/*
 * Records one day's attendance under a comprehensive-working-hour rule. The span between a
 * person's earliest and latest punch that day is used twice: as the attendance duration, and as
 * the measured input to the single work-hour item. The day's punches, shift segments and item
 * settings are read from params. The minutes are converted through the item's accounting rate and
 * unit. A complete record is then handed to UtilService.recordItem, which replaces any earlier
 * result for that person and date.
 */
package com.engine.attendance.attendanceanalysis.service.impl;

import com.engine.attendance.attendanceanalysis.service.ComprehensiveWorkingHourService;
import com.engine.attendance.attendanceanalysis.service.UtilService;
import com.engine.attendance.enums.AccountingUnitEnum;
import com.engine.attendance.enums.CheckBoxEnum;
import com.engine.common.util.DateUtil;
import com.engine.common.util.ServiceUtil;
import com.engine.common.util.Utils;
import com.engine.core.impl.Service;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.time.ZoneOffset;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import weaver.general.Util;

/**
 * 综合工时：按当天第一次和最后一次打卡之间的时长记录
 */
public class ComprehensiveWorkingHourServiceImpl extends Service implements ComprehensiveWorkingHourService {

    private UtilService utilService = ServiceUtil.getService(UtilServiceImpl.class);

    @Override
    public void excuteByWorkHour(Map<String, Object> params) {
        String userId = Util.null2String(params.get("userId"));
        String analysisDate = Util.null2String(params.get("analysisDate"));
        List<Map<String, Object>> clockInTimeList = (List<Map<String, Object>>) params.get("clockInTimeCollect");
        List<Map<String, Object>> scheduleResult = (List<Map<String, Object>>) params.get("scheduleResult");
        Map<String, Object> workHourItem = (Map<String, Object>) params.get("workHourItem");

        // Zero or one punch gives zero minutes, because a span needs two punches. For example,
        // punches at 08:10 and 17:40 give 570.
        int minutes = 0;
        if (clockInTimeList != null && clockInTimeList.size() > 1) {
            // Punches are sorted by their instant read as UTC+8, so the first and last elements
            // are the earliest and latest whatever the input order is; punches in between are
            // ignored.
            List<String> signTimes = clockInTimeList.stream().map(e -> e.get("signdate") + " " + e.get("signtime"))
                    .sorted(Comparator.comparing(e -> DateUtil.getTime(e).toInstant(ZoneOffset.of("+8")).toEpochMilli()))
                    .collect(Collectors.toList());
            minutes = DateUtil.getBetWeenMinutes(signTimes.get(0), signTimes.get(signTimes.size() - 1));
        }
        Map<String, Object> recordData = Maps.newHashMap();
        // workHourItem must be present: its key becomes the detail item, and its hsl value must
        // hold a number or Double.valueOf fails.
        recordData.put("item", workHourItem.get("key"));
        // The raw minutes are converted with the item's accounting quantity (hsl) and unit (hsdw),
        // and the input is declared to be in minutes.
        recordData.put("itemduration", Utils.getItemduration(Double.valueOf(Util.null2String(workHourItem.get("hsl"))),
                Util.null2String(workHourItem.get("hsdw")), minutes, AccountingUnitEnum.MINUTES));

        Map<String, Object> recordParam = Maps.newHashMap();
        recordParam.put("userId", userId);
        recordParam.put("analysisDate", analysisDate);
        // recordItem takes the shift id from the first segment, so a missing schedule is passed as
        // an empty list and the shift column stays empty.
        recordParam.put("classInfo", scheduleResult == null ? Lists.newArrayList() : scheduleResult);
        recordParam.put("rqlx", Utils.getDateType(analysisDate, Util.null2String(workHourItem.get("qyrl"))));
        recordParam.put("cqzt", CheckBoxEnum.UNCHECKED.getKey());
        recordParam.put("recordData", Lists.newArrayList(recordData));
        // No punch is tied to a clock point here, so the per-point time map is empty.
        recordParam.put("recordDataTime", Maps.newHashMap());
        // The attendance duration (stored as cqsc) is the raw minute count, not the converted item
        // duration.
        recordParam.put("attendanceDuration", minutes);
        recordParam.put("formmodeIdMap", Utils.getFormmodeIdMap());
        // modeId may be absent; recordItem then falls back to the form mode id that formmodeIdMap
        // holds for uf_jcl_kq_cqjg.
        recordParam.put("modeId", params.get("modeId"));
        utilService.recordItem(recordParam);
    }
}
