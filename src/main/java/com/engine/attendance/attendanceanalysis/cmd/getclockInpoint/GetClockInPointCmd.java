/*
 * Works out, for one analysis date, which schedule boundaries need a clock-in and which punch
 * record is matched to each of them. execute first clears paired flags where an OVERTIME_PLAN
 * segment touches a work-type segment, using adjustWorkOverTimeClock. It then clears or re-adds
 * flags around leave and evection entries, merges those entries into the schedule sorted by start
 * time, and gathers every still-flagged time into needClockDateList. getClockInPoint builds one
 * ClockPointDTO per flagged boundary, picking an equal, earlier or later punch bounded by the
 * neighbouring times from getBeforeClockTime and getNextClockTime. It then applies flexible start
 * and end shifting, and splits any punch claimed by two adjacent points, using
 * resetClcokInTimeData to retry one side. The schedule and leave maps are edited in place and
 * returned together with the points.
 */
package com.engine.attendance.attendanceanalysis.cmd.getclockInpoint;

import com.engine.attendance.attendanceanalysis.dto.ClockPointDTO;
import com.engine.attendance.enums.AccountingUnitEnum;
import com.engine.attendance.enums.CheckBoxEnum;
import com.engine.attendance.enums.ClassSegmentTypeEnum;
import com.engine.attendance.enums.ClockPointEnum;
import com.engine.common.biz.AbstractCommonCommand;
import com.engine.common.entity.BizLogContext;
import com.engine.common.util.DateUtil;
import com.engine.common.util.Utils;
import com.engine.core.interceptor.CommandContext;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.time.ZoneOffset;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import weaver.general.Util;

/**
 * Command driven by a params map that holds analysisDate, scheduleResult, clockInTimeList and
 * askForLeaveAndEvctionSchedule; execute reads those keys and returns a map with the matched
 * points, the adjusted schedule, the needed clock times and the leave list.
 */
public class GetClockInPointCmd extends AbstractCommonCommand<Map<String, Object>> {

    private static final Logger log = LoggerFactory.getLogger(GetClockInPointCmd.class);
    /**
     * Stores the caller's map as is and reads nothing yet; execute later casts the three list
     * entries and calls size and stream on them, so they must be non-null lists by then.
     */
    public GetClockInPointCmd(Map<String, Object> params) {
        this.params = params;
    }

    @Override
    public BizLogContext getLogContext() {
        return null;
    }


    /**
     * Runs the whole pipeline in a fixed order: overtime flag clearing, then leave checks against
     * the day span, then clearing of boundaries covered by leave, then merge and sort, then
     * gathering of needClockDateList, then the single-point fallback, and finally matching. Each
     * step reads flags written by the one before it. The maps inside scheduleResult and
     * askForLeaveAndEvctionSchedule are the caller's own objects, and their ksdk, jsdk, tqdkfzs
     * and thdkfzs entries are rewritten in place.
     */
    @Override
    public Map<String, Object> execute(CommandContext commandContext) {

        Map<String, Object> resultMap = Maps.newHashMap();
        //列表的时间
        String analysisDate = Util.null2String(params.get("analysisDate"));
        //排班列表
        List<Map<String, Object>> scheduleResult = (List<Map<String, Object>>) params.get("scheduleResult");
        //签到时间列表
        List<Map<String, Object>> clockInTimeList = (List<Map<String, Object>>) params.get("clockInTimeList");
        //请假出差排班列表
        List<Map<String, Object>> askForLeaveAndEvctionScheduleList = (List<Map<String, Object>>) params.get("askForLeaveAndEvctionSchedule");
        // Keeps every segment whose bdlx is not one of the three rest or dining types. The kept
        // maps are the same objects as in scheduleResult, so flag changes made later through
        // either list show in both. The first and last kept entries are read below as the day's
        // start and end, so this relies on scheduleResult arriving in time order, because the
        // filtering happens before adjustWorkOverTimeClock sorts.
        List<Map<String, Object>> needClockInList = scheduleResult.stream().filter(e -> {
            if (!ClassSegmentTypeEnum.REST_AND_DINE.getKey().equals(e.get("bdlx"))
                    && !ClassSegmentTypeEnum.REST_PERIOD.getKey().equals(e.get("bdlx"))
                    && !ClassSegmentTypeEnum.DINING_PERIOD.getKey().equals(e.get("bdlx"))) {
                return true;
            }
            return false;
        }).collect(Collectors.toList());

        log.info("未重新计算卡点时 老的scheduleResult : [{}],askForLeaveAndEvctionScheduleList:[{}]"
                , scheduleResult,askForLeaveAndEvctionScheduleList);
        //调整加班班次加班班次前后紧挨着的上下班卡点
        scheduleResult = adjustWorkOverTimeClock(scheduleResult, analysisDate);
        // From here on, scheduleResult is the sorted list returned by adjustWorkOverTimeClock.
        // That is a new list holding the same maps, so the caller's list is neither reordered nor
        // appended to below.
        log.info("经过adjustWorkOverTimeClock 加班调整过后的 的scheduleResult: [{}]", scheduleResult);
        //调整请假和出差的卡点 以出差请假时间在排班前和排班后为依据,判断是否需要调整卡点
        //出差请假从排班开始前开始时,是否需要补充开始卡点
        boolean ifStartNeedClock = false;
        //出差请假从排班开始前开始时,出差请假的结束时间
        String startNeedClockTime = "";
        //出差请假在排班结束后结束时,是否需要补充结束卡点
        boolean ifEndNeedClock = false;
        //出差请假在排班结束后结束时,出差请假的开始时间
        String endNeedClockTime = "";
        // Runs only when there is at least one working segment and at least one leave entry. An
        // empty schedule has no span to compare with. All comparisons go through DateUtil.getTime,
        // so times are compared chronologically rather than as text.
        if (needClockInList.size() > 0 && askForLeaveAndEvctionScheduleList.size() > 0) {
            //排班的开始时间
            String startTime = Utils.getkssjTime(needClockInList.get(0), analysisDate);
            //排班的结束时间
            String endTime = Utils.getjssjTime(needClockInList.get(needClockInList.size() - 1), analysisDate);
            // Tests each leave or evection entry against the day span from startTime to endTime,
            // and clears the entry's own ksdk or jsdk when that boundary lies at or outside the
            // span. Example: span 09:00–18:00 and leave 08:00–12:00 give ksdk cleared, because
            // 08:00 <= 09:00, and jsdk unchanged, because 12:00 is strictly inside.
            for (Map<String, Object> askForLeaveAndEvctionSchedule : askForLeaveAndEvctionScheduleList) {
                //出差请假排班的开始时间
                String dtkssj = Utils.getkssjTime(askForLeaveAndEvctionSchedule, analysisDate);
                //出差请假排班的结束时间
                String dtjssj = Utils.getjssjTime(askForLeaveAndEvctionSchedule, analysisDate);
                //排除开始时间在排班开始时间之前或者排班结束时间之后的情况
                if (DateUtil.getTime(dtkssj).compareTo(DateUtil.getTime(startTime)) <= 0 || DateUtil.getTime(dtkssj).compareTo(DateUtil.getTime(endTime)) >= 0) {
                    //出差请假排班的开始时间若属于这两种情况，取消其需要卡点设置
                    askForLeaveAndEvctionSchedule.put("ksdk", CheckBoxEnum.UNCHECKED.getKey());
                }
                //排除结束时间在排班结束时间之后或者在排班开始之前
                if ((DateUtil.getTime(dtjssj).compareTo(DateUtil.getTime(endTime)) >= 0) || (DateUtil.getTime(dtjssj).compareTo(DateUtil.getTime(startTime)) <= 0)) {
                    //出差请假排班的结束时间若属于这两种情况，取消其需要卡点设置
                    askForLeaveAndEvctionSchedule.put("jsdk", CheckBoxEnum.UNCHECKED.getKey());
                }
                //若开始时间在排班开始之前 且 结束时间在排班开始之后、排班结束之前
                if ((DateUtil.getTime(dtkssj).compareTo(DateUtil.getTime(startTime)) <= 0) && (DateUtil.getTime(dtjssj).compareTo(DateUtil.getTime(endTime)) < 0) && (DateUtil.getTime(dtjssj).compareTo(DateUtil.getTime(startTime)) > 0)) {
                    // This case is a leave that covers the day's start and ends strictly inside
                    // it. A segment with ksdk checked that ends no later than the leave end counts
                    // as covered, and the leave end is then remembered as the fallback start.
                    // Example: segments 09:00–12:00 (ksdk checked) and 13:00–18:00 with leave
                    // 08:00–12:30: 12:30 >= 12:00, so ifStartNeedClock becomes true and
                    // startNeedClockTime becomes 12:30. If several leave entries qualify, the last
                    // one processed wins.
                    for (Map<String, Object> needClockMap : needClockInList) {
                        String jssj = Utils.getjssjTime(needClockMap, analysisDate);
                        //班次勾选了需要开始卡点，且出差请假结束时间不早于班次结束时间
                        if (CheckBoxEnum.CHECKED.getKey().equals(needClockMap.get("ksdk")) && (DateUtil.getTime(dtjssj).compareTo(DateUtil.getTime(jssj)) >= 0)) {
                            ifStartNeedClock = true;
                            startNeedClockTime = dtjssj;
                        }
                    }
                }
                //判断结束时间
                //若开始时间在排班开始之后、排班结束之前 且 结束时间在排班之后
                if ((DateUtil.getTime(dtkssj).compareTo(DateUtil.getTime(startTime)) > 0) && (DateUtil.getTime(dtjssj).compareTo(DateUtil.getTime(endTime)) >= 0)
                        && (DateUtil.getTime(dtkssj).compareTo(DateUtil.getTime(endTime)) < 0)) {
                    // This is the mirror case: a leave that starts strictly inside the day and
                    // runs to or past its end. A segment with jsdk checked that starts no earlier
                    // than the leave start makes the leave start the fallback end. Example:
                    // segments 09:00–12:00 and 13:00–18:00 (jsdk checked) with leave 12:30–19:00:
                    // 12:30 <= 13:00, so endNeedClockTime becomes 12:30.
                    for (Map<String, Object> needClockMap : needClockInList) {
                        String kssj = Utils.getkssjTime(needClockMap, analysisDate);
                        //班次勾选了需要结束卡点，且出差请假开始时间不晚于班次开始时间
                        if (CheckBoxEnum.CHECKED.getKey().equals(needClockMap.get("jsdk")) && (DateUtil.getTime(dtkssj).compareTo(DateUtil.getTime(kssj)) <= 0)) {
                            ifEndNeedClock = true;
                            endNeedClockTime = dtkssj;
                        }
                    }
                }

            }
        }
        // For each leave entry, gathers every boundary inside the leave span (both ends included)
        // and decides which of them to clear. This loop runs even when the schedule or the working
        // list is empty. It reads the leave's ksdk and jsdk after the loop above may already have
        // cleared them.
        for (Map<String, Object> askForLeaveAndEvctionMap : askForLeaveAndEvctionScheduleList) {
            String evctiondtkssj = Utils.getkssjTime(askForLeaveAndEvctionMap, analysisDate);
            String evctionksdk = Util.null2String(askForLeaveAndEvctionMap.get("ksdk"));
            String evctiondtjssj = Utils.getjssjTime(askForLeaveAndEvctionMap, analysisDate);
            String evctionjsdk = Util.null2String(askForLeaveAndEvctionMap.get("jsdk"));
            List<String> lists = Lists.newArrayList();
            // scheduleResult does not hold the leave entries yet, so only schedule boundaries are
            // gathered. Overtime segments are included; only the three rest types are skipped.
            // Entries come in list order, with each segment's start before its end.
            for (int i = 0; i < scheduleResult.size(); i++) {
                String dtkssj = Utils.getkssjTime(scheduleResult.get(i), analysisDate);
                String dtjssj = Utils.getjssjTime(scheduleResult.get(i), analysisDate);
                String bdlx = Util.null2String(scheduleResult.get(i).get("bdlx"));
                //班次开始时间在出差请假时间段内
                if (DateUtil.getTime(evctiondtkssj).compareTo(DateUtil.getTime(dtkssj)) <= 0 && DateUtil.getTime(evctiondtjssj).compareTo(DateUtil.getTime(dtkssj)) >= 0
                        && (!ClassSegmentTypeEnum.REST_AND_DINE.getKey().equals(bdlx))
                        && (!ClassSegmentTypeEnum.REST_PERIOD.getKey().equals(bdlx))
                        && (!ClassSegmentTypeEnum.DINING_PERIOD.getKey().equals(bdlx))
                ) {
                    // Each entry is a "time&type&flag" string that is later split back by
                    // position: index 0 is the time, 1 is the START or END key and 2 is the flag.
                    // The time text therefore must not contain '&'.
                    lists.add(dtkssj + "&" + ClockPointEnum.START.getKey() + "&" + Util.null2String(scheduleResult.get(i).get("ksdk")));
                }
                //班次结束时间在出差请假时间段内

                if (DateUtil.getTime(evctiondtkssj).compareTo(DateUtil.getTime(dtjssj)) <= 0 && DateUtil.getTime(evctiondtjssj).compareTo(DateUtil.getTime(dtjssj)) >= 0
                        && (!ClassSegmentTypeEnum.REST_AND_DINE.getKey().equals(bdlx))
                        && (!ClassSegmentTypeEnum.REST_PERIOD.getKey().equals(bdlx))
                        && (!ClassSegmentTypeEnum.DINING_PERIOD.getKey().equals(bdlx))
                ) {
                    lists.add(dtjssj + "&" + ClockPointEnum.END.getKey() + "&" + Util.null2String(scheduleResult.get(i).get("jsdk")));
                }
            }
            // Holds the boundaries to rewrite. Every entry added here carries UNCHECKED, so this
            // step can only clear flags, never set them.
            List<String> newNeedClockLists = Lists.newArrayList();
            //出差请假时间段内仅包含一个班次卡点
            if (lists.size() == 1) {
                // When exactly one boundary is covered, a START is cleared only if the leave's
                // jsdk is checked, and an END only if the leave's ksdk is checked. The leave's
                // checked end or start is then the clock point in that stretch. Example: leave
                // 08:00–09:30 over a segment starting at 09:00 gives one 09:00 START, which is
                // cleared only when the leave's jsdk is checked.
                String str = lists.get(0);
                if (ClockPointEnum.START.getKey().equals(str.split("&")[1]) && CheckBoxEnum.CHECKED.getKey().equals(evctionjsdk)) {
                    newNeedClockLists.add(str.split("&")[0] + "&" + str.split("&")[1] + "&" + CheckBoxEnum.UNCHECKED.getKey());
                } else if (ClockPointEnum.END.getKey().equals(str.split("&")[1]) && CheckBoxEnum.CHECKED.getKey().equals(evctionksdk)) {
                    newNeedClockLists.add(str.split("&")[0] + "&" + str.split("&")[1] + "&" + CheckBoxEnum.UNCHECKED.getKey());
                }
            } else if (lists.size() > 1) {
                // With several covered boundaries, the middle ones are always cleared. The first
                // is cleared when the leave's ksdk is checked or it is a START, and the last when
                // the leave's jsdk is checked or it is an END. Example: leave 11:00–14:00 over
                // 09:00–12:00 and 13:00–18:00 gives [12:00 END, 13:00 START]. The 12:00 END is
                // cleared only if the leave's ksdk is checked, and the 13:00 START only if its
                // jsdk is checked.
                for (int i = 0; i < lists.size(); i++) {

                    String str = lists.get(i);
                    if (i == 0) {
                        //第一个 出差请假的开始时间时间没有勾选需要卡点  且出差请假开始时间不属于排班开始时间 则不重新设置是否需要卡点
                        if (CheckBoxEnum.CHECKED.getKey().equals(evctionksdk) || ClockPointEnum.START.getKey().equals(str.split("&")[1])) {
                            newNeedClockLists.add(str.split("&")[0] + "&" + str.split("&")[1] + "&" + CheckBoxEnum.UNCHECKED.getKey());
                        }
                    } else if (i == lists.size() - 1) {
                        //最后一个 出差请假的结束时间没有勾选需要卡点  且该卡点不属于排班结束时间 则不重新设置是否需要卡点
                        if (CheckBoxEnum.CHECKED.getKey().equals(evctionjsdk) || ClockPointEnum.END.getKey().equals(str.split("&")[1])) {
                            newNeedClockLists.add(str.split("&")[0] + "&" + str.split("&")[1] + "&" + CheckBoxEnum.UNCHECKED.getKey());
                        }
                    } else {
                        newNeedClockLists.add(str.split("&")[0] + "&" + str.split("&")[1] + "&" + CheckBoxEnum.UNCHECKED.getKey());
                    }

                }
            }
            // Writes the cleared flags back by exact string match on the time. A START entry
            // updates ksdk on every segment starting at that time, and an END entry updates jsdk
            // on every segment ending then, so segments that share a time are all affected.
            for (int i = 0; i < scheduleResult.size(); i++) {
                String dtkssj = Utils.getkssjTime(scheduleResult.get(i), analysisDate);
                String dtjssj = Utils.getjssjTime(scheduleResult.get(i), analysisDate);
                //判断开始和结束时间在出差请假时间段内,若则重新设置卡点是否需要卡点
                for (String newNeedClock : newNeedClockLists) {
                    if (ClockPointEnum.START.getKey().equals(newNeedClock.split("&")[1])) {
                        if (newNeedClock.split("&")[0].equals(dtkssj)) {
                            scheduleResult.get(i).put("ksdk", newNeedClock.split("&")[2]);
                        }
                    } else if (ClockPointEnum.END.getKey().equals(newNeedClock.split("&")[1])) {
                        if (newNeedClock.split("&")[0].equals(dtjssj)) {
                            scheduleResult.get(i).put("jsdk", newNeedClock.split("&")[2]);
                        }
                    }
                }
            }

        }


        //将请假出差排班加入进排班列表,重新排序
        if (askForLeaveAndEvctionScheduleList.size() > 0) {
            // The leave maps join the schedule here, so from now on their ksdk and jsdk feed
            // needClockDateList and getClockInPoint like any segment's flags.
            scheduleResult.addAll(askForLeaveAndEvctionScheduleList);
            // The fixed +8 offset only turns each local time into a number, and any fixed offset
            // gives the same order. Stream sorting of a list is stable, so entries with equal
            // start times keep their order, with schedule segments ahead of the appended leave
            // entries.
            scheduleResult = scheduleResult.stream().sorted(Comparator.comparing(e -> DateUtil.getTime(Utils.getkssjTime(e, analysisDate)).toInstant(ZoneOffset.of("+8")).toEpochMilli())).collect(Collectors.toList());
        }
        // Entries are appended per map, in start order, with start before end. Overlapping entries
        // therefore interleave out of time order: a leave 08:00–12:00 and a segment 09:00–18:00,
        // all flags checked, give 08:00, 12:00, 09:00, 18:00. The neighbour lookups use this
        // sequence as is.
        List<String> needClockDateList = Lists.newArrayList();
        //获取所有需要卡点的时间列表
        for (int i = 0; i < scheduleResult.size(); i++) {
            String dtkssj = Utils.getkssjTime(scheduleResult.get(i), analysisDate);
            String dtjssj = Utils.getjssjTime(scheduleResult.get(i), analysisDate);
            if (CheckBoxEnum.CHECKED.getKey().equals(scheduleResult.get(i).get("ksdk"))) {
                needClockDateList.add(dtkssj);
            }
            if (CheckBoxEnum.CHECKED.getKey().equals(scheduleResult.get(i).get("jsdk"))) {
                needClockDateList.add(dtjssj);
            }
        }
        //仅剩一个卡点时，补充出差请假覆盖后的开始或结束卡点
        if (needClockDateList.size() == 1) {
            // When only one clock point remains, the first non-leave segment containing the
            // remembered fallback time gets a clock point at its own boundary. The break ensures
            // at most one such point is added. For the start branch, startNeedClockTime must lie
            // in the half-open range from the segment start up to, but not including, its end.
            for (int i = 0; i < scheduleResult.size(); i++) {
                String dtkssj = Utils.getkssjTime(scheduleResult.get(i), analysisDate);
                String dtjssj = Utils.getjssjTime(scheduleResult.get(i), analysisDate);
                String bdlx = Util.null2String(scheduleResult.get(i).get("bdlx"));
                if (ifStartNeedClock
                        && (DateUtil.getTime(startNeedClockTime).compareTo(DateUtil.getTime(dtkssj)) >= 0)
                        && (DateUtil.getTime(startNeedClockTime).compareTo(DateUtil.getTime(dtjssj)) < 0)
                        && !ClassSegmentTypeEnum.EVECTION.getKey().equals(bdlx)
                        && !ClassSegmentTypeEnum.ASK_FOR_LEAVE.getKey().equals(bdlx)
                ) {
                    // tqdkfzs is set to the minutes between the first sorted entry's start and
                    // this segment's start. For example, a first entry at 08:00 and a segment
                    // start at 12:00 give the gap between 08:00 and 12:00. getClockInPoint then
                    // uses this stored value in place of the neighbour gap.
                    String firstKssj = Utils.getkssjTime(scheduleResult.get(0), analysisDate);
                    String kssj = Utils.getkssjTime(scheduleResult.get(i), analysisDate);
                    scheduleResult.get(i).put("ksdk", CheckBoxEnum.CHECKED.getKey());
                    scheduleResult.get(i).put("tqdkfzs", DateUtil.getBetWeenMinutes(firstKssj, kssj));
                    // The time is inserted at index 0, ahead of the single remaining point, so
                    // getBeforeClockTime finds nothing before it and getNextClockTime returns the
                    // old point.
                    needClockDateList.add(0, dtkssj);
                    break;
                } else if (ifEndNeedClock
                        && DateUtil.getTime(endNeedClockTime).compareTo(DateUtil.getTime(dtkssj)) > 0
                        && (DateUtil.getTime(endNeedClockTime).compareTo(DateUtil.getTime(dtjssj)) <= 0)
                        && !ClassSegmentTypeEnum.EVECTION.getKey().equals(bdlx)
                        && !ClassSegmentTypeEnum.ASK_FOR_LEAVE.getKey().equals(bdlx)) {
                    // The end branch mirrors the start branch. endNeedClockTime must lie after the
                    // segment start and no later than its end. thdkfzs runs from the segment end
                    // to the end of the last sorted entry, and the time is appended after the
                    // remaining point.
                    String lastjssj = Utils.getjssjTime(scheduleResult.get(scheduleResult.size() - 1), analysisDate);
                    String jssj = Utils.getjssjTime(scheduleResult.get(i), analysisDate);
                    scheduleResult.get(i).put("jsdk", CheckBoxEnum.CHECKED.getKey());
                    scheduleResult.get(i).put("thdkfzs", DateUtil.getBetWeenMinutes(jssj, lastjssj));
                    needClockDateList.add(dtjssj);
                    break;
                }
            }
        }
        log.info("经过重新计算卡点时 新的scheduleResult : [{}]", scheduleResult);
        // getClockInPoint reads the adjusted flags and minute fields from these maps and takes
        // neighbour bounds from needClockDateList, so it must run only after both are final.
        List<ClockPointDTO> clcokInPointList = getClockInPoint(analysisDate, scheduleResult, clockInTimeList, needClockDateList);
        log.info("clcokInPointList :[{}]",clcokInPointList);
        resultMap.put("clcokInPointList", clcokInPointList);
        resultMap.put("scheduleResult", scheduleResult);
        resultMap.put("needClockDateList", needClockDateList);
        // The leave maps returned here are the same objects that were merged into scheduleResult,
        // and they carry all the flag edits made above.
        resultMap.put("askForLeaveAndEvctionScheduleList", askForLeaveAndEvctionScheduleList);

        return resultMap;

    }


    /**
     * Works in four stages. First it builds a ClockPointDTO for each checked boundary, with its
     * nearest punch. Then it sorts the points by classTime and applies flexible start and end
     * shifting to the work segments. Last, one left-to-right pass splits any punch that two
     * adjacent points both hold. Neighbour bounds come from needClockDateList by exact string
     * match, so classTime strings must be in the same form that Utils.getkssjTime and getjssjTime
     * produce.
     */
    public List<ClockPointDTO> getClockInPoint(String analysisDate, List<Map<String, Object>> scheduleResult, List<Map<String, Object>> clockInTimeList, List<String> needClockDateList) {

        //卡点的时间
        List<ClockPointDTO> clcokInTimeData = Lists.newArrayList();

        //获取每个班次开始时间结束时间的卡点时间（只拿距离最近的）
        for (Map<String, Object> needClockIn : scheduleResult) {
            //获取班次开始时间和结束时间对应的最接近的卡点数据
            //若是需要考勤的班次类型仍然需要存卡点数据
            if (CheckBoxEnum.CHECKED.getKey().equals(needClockIn.get("ksdk"))
                    && !ClassSegmentTypeEnum.EVECTION.getKey().equals(needClockIn.get("bdlx"))
                    && !ClassSegmentTypeEnum.ASK_FOR_LEAVE.getKey().equals(needClockIn.get("bdlx"))
            ) {
                String dtkssj = Utils.getkssjTime(needClockIn, analysisDate);
                String dtjssj = Utils.getjssjTime(needClockIn, analysisDate);
                // The window before the start comes from a stored tqdkfzs if there is one.
                // Otherwise it is the gap from the previous needed point, or 60 when there is
                // neither. Example: a previous point at 08:30 and a start at 09:00 with no stored
                // value give the gap between them; a first point with no stored value gives 60.
                int tqdkfzs = 60;
                if (Util.null2String(needClockIn.get("tqdkfzs")).equals("") && !"".equals(getBeforeClockTime(needClockDateList, dtkssj))) {
                    tqdkfzs = DateUtil.getBetWeenMinutes(getBeforeClockTime(needClockDateList, dtkssj), dtkssj);
                } else {
                    tqdkfzs = Util.null2String(needClockIn.get("tqdkfzs")).equals("") ? 60 : Integer.valueOf(needClockIn.get("tqdkfzs").toString());
                }
                // The lookup returns records keyed EQUAL, BEFORE and AFTER. The checks below
                // choose one key in that priority, and the DTO stores the record held under the
                // chosen key.
                Map<ClockPointEnum, Map<String, Object>> ksdkNearestClcokInTime = Utils.getNearestClcokInTimeCmd(dtkssj, clockInTimeList);
                ClockPointEnum timeType = ClockPointEnum.EMPTY;
                if (ksdkNearestClcokInTime.get(ClockPointEnum.EQUAL) != null) {
                    timeType = ClockPointEnum.EQUAL;
                }
                //判断卡点时间的精确性(即卡点时间是否在排班的提前打卡范围内打卡)
                if (ClockPointEnum.EMPTY.equals(timeType) && ksdkNearestClcokInTime.get(ClockPointEnum.BEFORE) != null) {
                    // An earlier punch counts only if it falls inside the window and strictly
                    // after the previous needed point. Example: start 09:00, window 60, previous
                    // point 08:00: a punch at 07:50 fails the window, 08:00 fails the strict
                    // bound, and 08:10 passes.
                    String clockInTime = ksdkNearestClcokInTime.get(ClockPointEnum.BEFORE).get("signdate") + " " + ksdkNearestClcokInTime.get(ClockPointEnum.BEFORE).get("signtime");
                    if (DateUtil.getTime(clockInTime).compareTo(DateUtil.getTime(DateUtil.beforeMinutes(dtkssj, tqdkfzs))) >= 0
                            && (getBeforeClockTime(needClockDateList, dtkssj).equals("") || DateUtil.getTime(clockInTime).compareTo(DateUtil.getTime(getBeforeClockTime(needClockDateList, dtkssj))) > 0)
                    ) {
                        timeType = ClockPointEnum.BEFORE;
                    }
                }
                if (ClockPointEnum.EMPTY.equals(timeType) && ksdkNearestClcokInTime.get(ClockPointEnum.AFTER) != null) {
                    // A later punch has no window limit here; it only has to come before the next
                    // needed point. If neither side passes, timeType stays EMPTY and clockTime
                    // takes whatever the lookup map holds under EMPTY.
                    String clockInTime = ksdkNearestClcokInTime.get(ClockPointEnum.AFTER).get("signdate") + " " + ksdkNearestClcokInTime.get(ClockPointEnum.AFTER).get("signtime");
                    if (getNextClockTime(needClockDateList, dtkssj).equals("") || DateUtil.getTime(clockInTime).compareTo(DateUtil.getTime(getNextClockTime(needClockDateList, dtkssj))) < 0) {
                        timeType = ClockPointEnum.AFTER;
                    }


                }
                // record is always true here. bdlx is read with toString, so every entry reaching
                // this point needs a non-null bdlx.
                clcokInTimeData.add(ClockPointDTO.builder()
                        .classTime(dtkssj)
                        .pointType(ClockPointEnum.START)
                        .timeType(timeType)
                        .record(true)
                        .classSegmentType(needClockIn.get("bdlx").toString())
                        .clockTime(ksdkNearestClcokInTime.get(timeType)).build());
            }
            //若是需要考勤的班次类型仍然需要存卡点数据
            if (CheckBoxEnum.CHECKED.getKey().equals(needClockIn.get("jsdk"))
                    && !ClassSegmentTypeEnum.EVECTION.getKey().equals(needClockIn.get("bdlx"))
                    && !ClassSegmentTypeEnum.ASK_FOR_LEAVE.getKey().equals(needClockIn.get("bdlx"))) {
                String dtkssj = Utils.getkssjTime(needClockIn, analysisDate);
                String dtjssj = Utils.getjssjTime(needClockIn, analysisDate);
                // The end point mirrors the start point. thdkfzs is the window after the end: a
                // stored value first, otherwise the gap to the next needed point, otherwise 60.
                // The later punch is tried before the earlier one.
                int thdkfzs = 60;
                if (Util.null2String(needClockIn.get("thdkfzs")).equals("") && !"".equals(getNextClockTime(needClockDateList, dtjssj))) {
                    thdkfzs = DateUtil.getBetWeenMinutes(dtjssj, getNextClockTime(needClockDateList, dtjssj));
                } else {
                    thdkfzs = Util.null2String(needClockIn.get("thdkfzs")).equals("") ? 60 : Integer.valueOf(needClockIn.get("thdkfzs").toString());
                }
                Map<ClockPointEnum, Map<String, Object>> jsdkNearestClcokInTime = Utils.getNearestClcokInTimeCmd(dtjssj, clockInTimeList);
                ClockPointEnum timeType = ClockPointEnum.EMPTY;
                //根据结束时间算出的最接近的卡点时间
                if (jsdkNearestClcokInTime.get(ClockPointEnum.EQUAL) != null) {
                    timeType = ClockPointEnum.EQUAL;
                }
                if (ClockPointEnum.EMPTY.equals(timeType) && jsdkNearestClcokInTime.get(ClockPointEnum.AFTER) != null) {
                    String clockInTime = jsdkNearestClcokInTime.get(ClockPointEnum.AFTER).get("signdate") + " " + jsdkNearestClcokInTime.get(ClockPointEnum.AFTER).get("signtime");
                    // A later punch must be no more than thdkfzs minutes after the end and
                    // strictly before the next needed point. Example: end 18:00 with no stored
                    // value and no next point gives a window of 60, so a punch at 19:00 passes and
                    // one at 19:01 fails.
                    if (DateUtil.getTime(clockInTime).compareTo(DateUtil.getTime(DateUtil.AfterMinutes(dtjssj, thdkfzs))) <= 0
                            && ((getNextClockTime(needClockDateList, dtjssj)).equals("") || DateUtil.getTime(clockInTime).compareTo(DateUtil.getTime(getNextClockTime(needClockDateList, dtjssj))) < 0)
                    ) {
                        timeType = ClockPointEnum.AFTER;
                    }
                }
                if (ClockPointEnum.EMPTY.equals(timeType) && jsdkNearestClcokInTime.get(ClockPointEnum.BEFORE) != null) {
                    String clockInTime = jsdkNearestClcokInTime.get(ClockPointEnum.BEFORE).get("signdate") + " " + jsdkNearestClcokInTime.get(ClockPointEnum.BEFORE).get("signtime");
                    // An earlier punch for an end point has no window; it only has to come
                    // strictly after the previous needed point.
                    if ((getBeforeClockTime(needClockDateList, dtjssj).equals("") || DateUtil.getTime(clockInTime).compareTo(DateUtil.getTime(getBeforeClockTime(needClockDateList, dtjssj))) > 0)
                    ) {
                        timeType = ClockPointEnum.BEFORE;
                    }
                }
                clcokInTimeData.add(ClockPointDTO.builder()
                        .classTime(dtjssj)
                        .pointType(ClockPointEnum.END)
                        .timeType(timeType)
                        .record(true)
                        .classSegmentType(needClockIn.get("bdlx").toString())
                        .clockTime(jsdkNearestClcokInTime.get(timeType)).build());
            }
            //若是属于出差和请假的班次且需要卡点
            if (CheckBoxEnum.CHECKED.getKey().equals(needClockIn.get("ksdk")) && (ClassSegmentTypeEnum.EVECTION.getKey().equals(needClockIn.get("bdlx")) || ClassSegmentTypeEnum.ASK_FOR_LEAVE.getKey().equals(needClockIn.get("bdlx")))) {
                // A checked leave or evection start becomes an END point at that time. It is
                // matched with the end-point rules: a later punch within the window first, then an
                // earlier one.
                String dtkssj = Utils.getkssjTime(needClockIn, analysisDate);
                // thdkfzs must be an integer string on these entries. Integer.valueOf throws
                // NumberFormatException on an empty or non-numeric value, even when the neighbour
                // gap below would replace the parsed number.
                int thdkfzs = Integer.valueOf(Util.null2String(needClockIn.get("thdkfzs")));
                if (!"".equals(getNextClockTime(needClockDateList, dtkssj))) {
                    thdkfzs = DateUtil.getBetWeenMinutes(dtkssj, getNextClockTime(needClockDateList, dtkssj));
                }
                Map<ClockPointEnum, Map<String, Object>> jsdkNearestClcokInTime = Utils.getNearestClcokInTimeCmd(dtkssj, clockInTimeList);
                ClockPointEnum timeType = ClockPointEnum.EMPTY;
                Map<String, Object> jsdkNearestClcokInTimeMap = Maps.newHashMap();
                if (jsdkNearestClcokInTime.get(ClockPointEnum.EQUAL) != null) {
                    timeType = ClockPointEnum.EQUAL;
                }

                if (ClockPointEnum.EMPTY.equals(timeType) && jsdkNearestClcokInTime.get(ClockPointEnum.AFTER) != null) {
                    String clockInTime = jsdkNearestClcokInTime.get(ClockPointEnum.AFTER).get("signdate") + " " + jsdkNearestClcokInTime.get(ClockPointEnum.AFTER).get("signtime");
                    if (DateUtil.getTime(clockInTime).compareTo(DateUtil.getTime(DateUtil.AfterMinutes(dtkssj, thdkfzs))) <= 0 && (getNextClockTime(needClockDateList, dtkssj).equals("") || DateUtil.getTime(clockInTime).compareTo(DateUtil.getTime(getNextClockTime(needClockDateList, dtkssj))) < 0)) {
                        timeType = ClockPointEnum.AFTER;
                    }
                }
                if (ClockPointEnum.EMPTY.equals(timeType) && jsdkNearestClcokInTime.get(ClockPointEnum.BEFORE) != null) {
                    String clockInTime = jsdkNearestClcokInTime.get(ClockPointEnum.BEFORE).get("signdate") + " " + jsdkNearestClcokInTime.get(ClockPointEnum.BEFORE).get("signtime");
                    if ((getBeforeClockTime(needClockDateList, dtkssj).equals("") || DateUtil.getTime(clockInTime).compareTo(DateUtil.getTime(getBeforeClockTime(needClockDateList, dtkssj))) > 0)
                    ) {
                        timeType = ClockPointEnum.BEFORE;
                    }
                }
                clcokInTimeData.add(ClockPointDTO.builder()
                        .classTime(dtkssj)
                        .pointType(ClockPointEnum.END)
                        .record(true)
                        .timeType(timeType)
                        .classSegmentType(needClockIn.get("bdlx").toString())
                        .clockTime(jsdkNearestClcokInTime.get(timeType)).build());
            }
            //若是属于出差和请假的班次且需要卡点
            if (CheckBoxEnum.CHECKED.getKey().equals(needClockIn.get("jsdk")) && (ClassSegmentTypeEnum.EVECTION.getKey().equals(needClockIn.get("bdlx")) || ClassSegmentTypeEnum.ASK_FOR_LEAVE.getKey().equals(needClockIn.get("bdlx")))) {
                // A checked leave or evection end becomes a START point at that time. It is
                // matched with the start-point rules: an earlier punch within tqdkfzs first, then
                // any later punch before the next needed point. tqdkfzs must parse as an integer
                // here in the same way.
                String dtkssj = Utils.getkssjTime(needClockIn, analysisDate);
                String dtjssj = Utils.getjssjTime(needClockIn, analysisDate);
                int tqdkfzs = Integer.valueOf(Util.null2String(needClockIn.get("tqdkfzs")));
                if (!"".equals(getBeforeClockTime(needClockDateList, dtjssj))) {
                    tqdkfzs = DateUtil.getBetWeenMinutes(getBeforeClockTime(needClockDateList, dtjssj), dtjssj);
                }
                Map<ClockPointEnum, Map<String, Object>> ksdkNearestClcokInTime = Utils.getNearestClcokInTimeCmd(dtjssj, clockInTimeList);
                ClockPointEnum timeType = ClockPointEnum.EMPTY;
                if (ksdkNearestClcokInTime.get(ClockPointEnum.EQUAL) != null) {
                    timeType = ClockPointEnum.EQUAL;
                }
                //判断卡点时间的精确性(即卡点时间是否在排班的提前打卡范围内打卡)
                if (ClockPointEnum.EMPTY.equals(timeType) && ksdkNearestClcokInTime.get(ClockPointEnum.BEFORE) != null) {
                    String clockInTime = ksdkNearestClcokInTime.get(ClockPointEnum.BEFORE).get("signdate") + " " + ksdkNearestClcokInTime.get(ClockPointEnum.BEFORE).get("signtime");
                    if (DateUtil.getTime(clockInTime).compareTo(DateUtil.getTime(DateUtil.beforeMinutes(dtjssj, tqdkfzs))) >= 0
                            && ((getBeforeClockTime(needClockDateList, dtjssj)).equals("") || DateUtil.getTime(clockInTime).compareTo(DateUtil.getTime(getBeforeClockTime(needClockDateList, dtjssj))) > 0)
                    ) {
                        timeType = ClockPointEnum.BEFORE;
                    }
                }
                if (ClockPointEnum.EMPTY.equals(timeType) && ksdkNearestClcokInTime.get(ClockPointEnum.AFTER) != null) {
                    String clockInTime = ksdkNearestClcokInTime.get(ClockPointEnum.AFTER).get("signdate") + " " + ksdkNearestClcokInTime.get(ClockPointEnum.AFTER).get("signtime");
                    if ((getNextClockTime(needClockDateList, dtjssj).equals("") || DateUtil.getTime(clockInTime).compareTo(DateUtil.getTime(getNextClockTime(needClockDateList, dtjssj))) < 0)
                    ) {
                        timeType = ClockPointEnum.AFTER;
                    }
                }
                clcokInTimeData.add(ClockPointDTO.builder()
                        .classTime(dtjssj)
                        .pointType(ClockPointEnum.START)
                        .record(true)
                        .timeType(timeType)
                        .classSegmentType(needClockIn.get("bdlx").toString())
                        .clockTime(ksdkNearestClcokInTime.get(timeType)).build());
            }

        }
        // Sorting by classTime interleaves all start and end points in time order. The flexible
        // step needs the kssjStart point to come before the jssjEnd point, and the overlap pass
        // compares only neighbours in this list.
        clcokInTimeData = clcokInTimeData.stream().sorted(Comparator.comparing(e -> DateUtil.getTime(e.getClassTime()).toInstant(ZoneOffset.of("+8")).toEpochMilli())).collect(Collectors.toList());
        //获取上下班排班中数据
        List<Map<String, Object>> workScheduleList = scheduleResult.stream().filter(e -> ClassSegmentTypeEnum.WORK_TIME.getKey().equals(e.get("bdlx")) || ClassSegmentTypeEnum.EARLY_OVERTIME.getKey().equals(e.get("bdlx"))).collect(Collectors.toList());
        if (scheduleResult.size() > 0 && workScheduleList.size() > 0) {
            //筛选出属于请假出差的班次
            List<Map<String, Object>> leaveAndEvctionList = scheduleResult.stream().filter(e -> ClassSegmentTypeEnum.ASK_FOR_LEAVE.getKey().equals(e.get("bdlx")) || ClassSegmentTypeEnum.EVECTION.getKey().equals(e.get("bdlx"))).collect(Collectors.toList());
            //弹性班制
            String sfdx = Util.null2String(workScheduleList.get(0).get("sfdx"));
            //是否需要上班卡点
            String ifToWorkClock = Util.null2String(workScheduleList.get(0).get("ksdk"));
            //是否需要下班卡点
            String ifToCloseClock = Util.null2String(workScheduleList.get(workScheduleList.size() - 1).get("jsdk"));
            // Flexible handling runs only when the first work segment's sfdx is checked. zddxfz
            // and dxhs must then parse as integers.
            if (workScheduleList.size() > 0 && CheckBoxEnum.CHECKED.getKey().equals(sfdx)) {
                //最大弹性分钟数
                int zddxfz = Integer.valueOf(Util.null2String(workScheduleList.get(0).get("zddxfz")));
                //弹性时长的取整单位
                int dxhs = Integer.valueOf(Util.null2String(workScheduleList.get(0).get("dxhs")));
                //上班排班中第一个班次的开始排班
                Map<String, Object> ksdkMap = workScheduleList.get(0);
                //最早的上班排班开始时间
                String kssjStart = Utils.getkssjTime(ksdkMap, analysisDate);
                //下班排班的最后一个班次的下班时间
                Map<String, Object> jsdkMap = workScheduleList.get(workScheduleList.size() - 1);
                //退后打卡分钟数
                int thdkfzs = Integer.valueOf(Util.null2String(jsdkMap.get("thdkfzs")).equals("") ? "60" : Util.null2String(jsdkMap.get("thdkfzs")));
                //最晚的上班班次的下班时间
                String jssjEnd = Utils.getjssjTime(jsdkMap, analysisDate);
                //定义弹性上班时间
                String flexibleWorkTime = "";
                //定义弹性下班时间
                String flexibleOffWorkTime = "";
                if (leaveAndEvctionList.size() > 0) {
                    // When leave or evection entries exist, the first one (the earliest start
                    // after sorting) fixes the flexible start before any punch is considered. Its
                    // start is used if it is no later than kssjStart plus zddxfz, and raised to
                    // kssjStart minus zddxfz if it is earlier than that. Example: kssjStart 09:00,
                    // zddxfz 30 and a leave at 08:00 give 08:30; a leave at 09:40 leaves both
                    // flexible times empty.
                    Map<String, Object> leaveAndEvctionMap = leaveAndEvctionList.get(0);
                    String leaveAndEvctionkssj = Utils.getkssjTime(leaveAndEvctionMap, analysisDate);
                    String minkssjStart = DateUtil.beforeMinutes(kssjStart, zddxfz);
                    String maxkssjStart = DateUtil.AfterMinutes(kssjStart, zddxfz);
                    if (DateUtil.getTime(leaveAndEvctionkssj).compareTo(DateUtil.getTime(maxkssjStart)) <= 0) {
                        flexibleWorkTime = leaveAndEvctionkssj;
                        if (DateUtil.getTime(leaveAndEvctionkssj).compareTo(DateUtil.getTime(minkssjStart)) < 0) {
                            flexibleWorkTime = minkssjStart;
                        }
                        int betweenToWorkTime = DateUtil.getBetWeenMinutes(flexibleWorkTime, kssjStart);
                        //下班弹性下班时间
                        flexibleOffWorkTime = jssjEnd;
                        // The end moves by the same number of minutes as the start gap: earlier
                        // when getBetWeenMinutes(flexibleWorkTime, kssjStart) is zero or more, and
                        // later by its absolute value when it is negative.
                        if (betweenToWorkTime >= 0) {
                            flexibleOffWorkTime = DateUtil.beforeMinutes(flexibleOffWorkTime, Math.abs(betweenToWorkTime));
                        } else if (betweenToWorkTime < 0) {
                            flexibleOffWorkTime = DateUtil.AfterMinutes(flexibleOffWorkTime, Math.abs(betweenToWorkTime));
                        }
                    }
                }
                // Only two points are touched, both matched by exact classTime string: the START
                // at kssjStart, when ifToWorkClock is checked and a punch is attached, and the END
                // at jssjEnd, when ifToCloseClock is checked.
                for (int i = 0; i < clcokInTimeData.size(); i++) {
                    ClockPointDTO clockdto = clcokInTimeData.get(i);
                    Map<String, Object> clcokInTime = clockdto.getClockTime();
                    String pointTime = clockdto.getClassTime();
                    ClockPointEnum pointType = clockdto.getPointType();
                    ClockPointEnum timeType = clockdto.getTimeType();
                    //进行判断上班开始时间的卡点是否与排班开始时间一致,
                    if (pointTime.equals(kssjStart) && ClockPointEnum.START.equals(pointType) && clcokInTime != null && CheckBoxEnum.CHECKED.getKey().equals(ifToWorkClock)) {
                        //签到时间
                        String signTime = clcokInTime.get("signdate") + " " + clcokInTime.get("signtime");
                        //若弹性上班时间为空，则根据签到时间计算弹性上班时间
                        if ("".equals(flexibleWorkTime)) {
                            //判断上班打卡时间属于排班开始时间的之前还是之后
                            if (ClockPointEnum.BEFORE.equals(timeType)) {
                                // For an earlier punch, the gap to kssjStart, if within zddxfz,
                                // goes through Utils.getItemdurationDown with dxhs. The flexible
                                // start becomes kssjStart minus the result, and the point is
                                // marked EQUAL. A larger gap caps the flexible start at kssjStart
                                // minus zddxfz and leaves the point BEFORE.
                                int betWeenTime = DateUtil.getBetWeenMinutes(signTime, kssjStart);
                                if (betWeenTime <= zddxfz) {
                                    betWeenTime = Double.valueOf(Utils.getItemdurationDown(dxhs, AccountingUnitEnum.MINUTES.getKey(), betWeenTime, AccountingUnitEnum.MINUTES)).intValue();
                                    flexibleWorkTime = DateUtil.beforeMinutes(kssjStart, betWeenTime);
                                    clockdto.setTimeType(ClockPointEnum.EQUAL);
                                } else if (betWeenTime > zddxfz) {
                                    flexibleWorkTime = DateUtil.beforeMinutes(kssjStart, zddxfz);
                                }
                                clockdto.setElasticTime(flexibleWorkTime);
                            } else if (ClockPointEnum.AFTER.equals(timeType)) {
                                // For a later punch, the handling mirrors the earlier case but
                                // uses Utils.getItemduration. The flexible start moves forward
                                // from kssjStart, and is capped at kssjStart plus zddxfz when the
                                // gap exceeds zddxfz.
                                int betWeenTime = DateUtil.getBetWeenMinutes(kssjStart, signTime);
                                if (betWeenTime <= zddxfz) {
                                    betWeenTime = Double.valueOf(Utils.getItemduration(dxhs, AccountingUnitEnum.MINUTES.getKey(), betWeenTime, AccountingUnitEnum.MINUTES)).intValue();
                                    flexibleWorkTime = DateUtil.AfterMinutes(kssjStart, betWeenTime);
                                    clockdto.setTimeType(ClockPointEnum.EQUAL);
                                } else if (betWeenTime > zddxfz) {
                                    flexibleWorkTime = DateUtil.AfterMinutes(kssjStart, zddxfz);
                                }
                                clockdto.setElasticTime(flexibleWorkTime);
                            }

                        } else {
                            // A flexible start already fixed from a leave entry is copied as is,
                            // and the punch does not change it.
                            clockdto.setElasticTime(flexibleWorkTime);
                        }
                    } else if (pointTime.equals(jssjEnd) && ClockPointEnum.END.equals(pointType) && CheckBoxEnum.CHECKED.getKey().equals(ifToCloseClock)) {
                        // The END point needs no attached punch. It derives the shifted end from
                        // the flexible start set at the START point earlier in this same loop. If
                        // that point was EQUAL, EMPTY or had no punch, flexibleWorkTime stays
                        // empty and the end point keeps its first-pass match.
                        if ("".equals(flexibleOffWorkTime) && !"".equals(flexibleWorkTime)) {
                            int betweenToWorkTime = DateUtil.getBetWeenMinutes(flexibleWorkTime, kssjStart);
                            //下班弹性下班时间
                            flexibleOffWorkTime = jssjEnd;
                            if (betweenToWorkTime >= 0) {
                                flexibleOffWorkTime = DateUtil.beforeMinutes(flexibleOffWorkTime, Math.abs(betweenToWorkTime));
                            } else if (betweenToWorkTime < 0) {
                                flexibleOffWorkTime = DateUtil.AfterMinutes(flexibleOffWorkTime, Math.abs(betweenToWorkTime));
                            }
                        }
                        if (!"".equals(flexibleOffWorkTime)) {
                            // Re-matches the end around the shifted time: an exact punch first,
                            // then a later punch within thdkfzs of it, then an earlier punch
                            // strictly after the needed point before jssjEnd. Unlike the first
                            // pass, the later punch is not bounded by the next needed point.
                            Map<ClockPointEnum, Map<String, Object>> jsdkNearestClcokInTime = Utils.getNearestClcokInTimeCmd(flexibleOffWorkTime, clockInTimeList);
                            ClockPointEnum newtimeType = ClockPointEnum.EMPTY;
                            if (jsdkNearestClcokInTime.get(ClockPointEnum.EQUAL) != null) {
                                newtimeType = ClockPointEnum.EQUAL;
                            }
                            if (ClockPointEnum.EMPTY.equals(newtimeType) && jsdkNearestClcokInTime.get(ClockPointEnum.AFTER) != null) {
                                String clockInTime = jsdkNearestClcokInTime.get(ClockPointEnum.AFTER).get("signdate") + " " + jsdkNearestClcokInTime.get(ClockPointEnum.AFTER).get("signtime");
                                if (DateUtil.getTime(clockInTime).compareTo(DateUtil.getTime(DateUtil.AfterMinutes(flexibleOffWorkTime, thdkfzs))) <= 0) {
                                    newtimeType = ClockPointEnum.AFTER;
                                }
                            }
                            if (ClockPointEnum.EMPTY.equals(newtimeType) && jsdkNearestClcokInTime.get(ClockPointEnum.BEFORE) != null) {
                                String clockInTime = jsdkNearestClcokInTime.get(ClockPointEnum.BEFORE).get("signdate") + " " + jsdkNearestClcokInTime.get(ClockPointEnum.BEFORE).get("signtime");
                                if ((getBeforeClockTime(needClockDateList, jssjEnd).equals("") || DateUtil.getTime(clockInTime).compareTo(DateUtil.getTime(getBeforeClockTime(needClockDateList, jssjEnd))) > 0)
                                ) {
                                    newtimeType = ClockPointEnum.BEFORE;
                                }
                            }
                            // classTime stays jssjEnd, so sorting and the neighbour lookups still
                            // use the scheduled end, while elasticTime carries the shifted end for
                            // the overlap pass.
                            clockdto.setClassTime(jssjEnd);
                            clockdto.setPointType(ClockPointEnum.END);
                            clockdto.setTimeType(newtimeType);
                            clockdto.setElasticTime(flexibleOffWorkTime);
                            clockdto.setClockTime(jsdkNearestClcokInTime.get(newtimeType));
                        }
                    }
                }
            }
        }
        if (scheduleResult.size() > 0) {
            //获取需要休息弹性打卡的排班
            List<Map<String, Object>> restScheduleList = scheduleResult.stream().filter(e -> ClassSegmentTypeEnum.REST_AND_DINE.getKey().equals(e.get("bdlx"))
                    || ClassSegmentTypeEnum.REST_PERIOD.getKey().equals(e.get("bdlx"))
                    || ClassSegmentTypeEnum.DINING_PERIOD.getKey().equals(e.get("bdlx"))).collect(Collectors.toList());
            for (int i = 0; i < restScheduleList.size(); i++) {
                Map<String, Object> restSchedule = restScheduleList.get(i);
                String dtsfdx = Util.null2String(restSchedule.get("dtsfdx"));
                if (CheckBoxEnum.CHECKED.getKey().equals(dtsfdx)) {
                }
            }

        }
        if (clcokInTimeData.size() > 1) {

            // This is a single left-to-right pass. A point changed at step i is compared again
            // only with its right neighbour at step i+1. Records are compared by reference, so two
            // separate maps with equal times are not treated as shared.
            for (int i = 0; i < clcokInTimeData.size() - 1; i++) {
                ClockPointDTO beforeClcokDTO = clcokInTimeData.get(i);
                ClockPointDTO afterClcokInDTO = clcokInTimeData.get(i + 1);
                Map<String, Object> beforeClcokInTimeMap = beforeClcokDTO.getClockTime();
                Map<String, Object> afterClcokInTimeMap = afterClcokInDTO.getClockTime();
                //相邻两个卡点匹配到了同一条打卡记录
                if (beforeClcokInTimeMap != null && beforeClcokInTimeMap == afterClcokInTimeMap) {
                    //获取前一个卡点的时间
                    String beforeTime = beforeClcokDTO.getClassTime();
                    if (beforeClcokDTO.getElasticTime() != null && !"".equals(beforeClcokDTO.getElasticTime()
                    )) {
                        beforeTime = beforeClcokDTO.getElasticTime();
                    }
                    //获取后一个卡点时间
                    String afterTime = afterClcokInDTO.getClassTime();
                    if (afterClcokInDTO.getElasticTime() != null && !"".equals(afterClcokInDTO.getElasticTime()
                    )) {
                        afterTime = afterClcokInDTO.getElasticTime();
                    }
                    //获取前后两段时间的分钟数
                    long betWeenMinutes = DateUtil.getBetWeenMinutes(beforeTime, afterTime);
                    //获取中间时间
                    String middileTime = DateUtil.AfterMinutes(beforeTime, betWeenMinutes / 2);
                    //获取卡点时间
                    String signdateTime = beforeClcokInTimeMap.get("signdate") + " " + beforeClcokInTimeMap.get("signtime");
                    //定义需要重新计算的对象
                    ClockPointDTO resetClcokDTO = null;
                    //打卡时间不晚于中间时间则归前一个卡点，重新计算后一个卡点；否则重新计算前一个卡点
                    if (DateUtil.getTime(signdateTime).compareTo(DateUtil.getTime(middileTime)) <= 0) {
                        resetClcokDTO = afterClcokInDTO;
                    } else if (DateUtil.getTime(signdateTime).compareTo(DateUtil.getTime(middileTime)) > 0) {
                        resetClcokDTO = beforeClcokDTO;
                    }
                    //需要重新计算的卡点时间
                    String restTime = resetClcokDTO.getClassTime();
                    if (resetClcokDTO.getElasticTime() != null && !"".equals(resetClcokDTO.getElasticTime())) {
                        restTime = resetClcokDTO.getElasticTime();
                    }
                    //重新获取最接近的打卡记录
                    Map<ClockPointEnum, Map<String, Object>> nearestClcokInTime = Utils.getNearestClcokInTimeCmd(restTime, clockInTimeList);
                    ClockPointEnum pointType = resetClcokDTO.getPointType();
                    ClockPointEnum timeType = resetClcokDTO.getTimeType();
                    String time = resetClcokDTO.getClassTime();
                    //改取相反方向的打卡记录
                    ClockPointEnum newtimeType = null;
                    // The re-matched point switches to the opposite side of its time, BEFORE
                    // becoming AFTER and the reverse. Only those two types are flipped.
                    if (timeType.equals(ClockPointEnum.BEFORE)) {
                        newtimeType = ClockPointEnum.AFTER;
                    } else if (timeType.equals(ClockPointEnum.AFTER)) {
                        newtimeType = ClockPointEnum.BEFORE;
                    }
                    if (nearestClcokInTime.get(newtimeType) != null) {
                        Map<String, Object> newClockTimeMap = nearestClcokInTime.get(newtimeType);
                        String newClockTime = newClockTimeMap.get("signdate") + " " + newClockTimeMap.get("signtime");
                        //获取下标
                        int index = clcokInTimeData.indexOf(resetClcokDTO);
                        if (newtimeType.equals(ClockPointEnum.BEFORE)) {
                            // An earlier candidate is dropped if it is at or before the previous
                            // needed point, or if it is the very record held by the point just
                            // before this one in the list. A later candidate is dropped if it is
                            // at or after the next needed point. No tqdkfzs or thdkfzs window is
                            // applied at this step.
                            if (!(getBeforeClockTime(needClockDateList, time)).equals("") && DateUtil.getTime(newClockTime).compareTo(DateUtil.getTime(getBeforeClockTime(needClockDateList, time))) <= 0) {
                                newClockTimeMap = null;
                            }
                            if (index - 1 >= 0) {
                                ClockPointDTO resetBeforeDTO = clcokInTimeData.get(index - 1);
                                Map<String, Object> resetBeforeClcokInTimeMap = resetBeforeDTO.getClockTime();
                                //若与前一个卡点的打卡记录相同，则设置为空
                                if (newClockTimeMap == resetBeforeClcokInTimeMap) {
                                    newClockTimeMap = null;
                                }
                            }
                        } else if (newtimeType.equals(ClockPointEnum.AFTER)) {
                            if ((!getNextClockTime(needClockDateList, time).equals("")) && DateUtil.getTime(newClockTime).compareTo(DateUtil.getTime(getNextClockTime(needClockDateList, time))) >= 0) {
                                newClockTimeMap = null;
                            }
                        }
                        if (newClockTimeMap == null) {
                            // If the candidate is dropped, the other point of the pair is
                            // re-matched instead through resetClcokInTimeData, and the shared
                            // punch stays where it is. If that also fails, the first point gets
                            // the flipped timeType along with the dropped candidate, which is null
                            // at this stage, so its clockTime becomes null.
                            if (resetClcokDTO == beforeClcokDTO) {
                                resetClcokDTO = afterClcokInDTO;
                            } else if (resetClcokDTO == afterClcokInDTO) {
                                resetClcokDTO = beforeClcokDTO;
                            }
                            if (!resetClcokInTimeData(analysisDate, resetClcokDTO, clockInTimeList, needClockDateList, clcokInTimeData, scheduleResult)) {
                                if (resetClcokDTO == beforeClcokDTO) {
                                    resetClcokDTO = afterClcokInDTO;
                                } else if (resetClcokDTO == afterClcokInDTO) {
                                    resetClcokDTO = beforeClcokDTO;
                                }
                                resetClcokDTO.setTimeType(newtimeType);
                                resetClcokDTO.setClockTime(newClockTimeMap);
                            }
                        } else {
                            // If the candidate is accepted, it replaces the shared punch on this
                            // point, and the other point keeps the shared one.
                            resetClcokDTO.setTimeType(newtimeType);
                            resetClcokDTO.setClockTime(newClockTimeMap);
                        }

                    } else {
                        // When no punch exists on the opposite side, the other point is tried
                        // instead. If it finds none either, the first point loses its punch but
                        // keeps its timeType.
                        if (resetClcokDTO == beforeClcokDTO) {
                            resetClcokDTO = afterClcokInDTO;
                        } else if (resetClcokDTO == afterClcokInDTO) {
                            resetClcokDTO = beforeClcokDTO;
                        }
                        if (!resetClcokInTimeData(analysisDate, resetClcokDTO, clockInTimeList, needClockDateList, clcokInTimeData, scheduleResult)) {
                            if (resetClcokDTO == beforeClcokDTO) {
                                resetClcokDTO = afterClcokInDTO;
                            } else if (resetClcokDTO == afterClcokInDTO) {
                                resetClcokDTO = beforeClcokDTO;
                            }
                            resetClcokDTO.setClockTime(null);
                        }
                    }


                }

            }
        }


        return clcokInTimeData;
    }

    //获取下一个卡点时间
    public String getNextClockTime(List<String> needClockDateList, String time) {
        // Returns the entry after the first exact match of time, or "" when time is absent or is
        // the last entry. index 0 doubles as "not found", because any match yields at least 1.
        // Example: in [09:00, 12:00, 13:00, 18:00], 12:00 gives 13:00 while 18:00 and 10:00 give
        // "". With [09:00, 12:00, 12:00], the first 12:00 matches, so 12:00 is its own next point.
        int index = 0;
        for (int i = 0; i < needClockDateList.size(); i++) {
            if (needClockDateList.get(i).equals(time)) {
                index = i + 1;
                break;
            }
        }
        if (index < needClockDateList.size() && index != 0) {
            return needClockDateList.get(index);
        }
        return "";
    }

    //获取前一个卡点时间
    public String getBeforeClockTime(List<String> needClockDateList, String time) {
        // Returns the entry before the first exact match, or "" when time is absent or first; -1
        // marks both cases. Example: in [09:00, 12:00, 13:00], 12:00 gives 09:00 and 09:00 gives
        // "". In [08:00, 12:00, 09:00, 18:00], 09:00 gives 12:00, because the list follows entry
        // order rather than time order.
        int index = -1;
        for (int i = 0; i < needClockDateList.size(); i++) {
            if (needClockDateList.get(i).equals(time)) {
                index = i - 1;
                break;
            }
        }
        if (index >= 0) {
            return needClockDateList.get(index);
        }
        return "";
    }


    /**
     * 重新计算每个班次开始和结束的时间的对象
     *
     * @return 是否找到了新的打卡记录
     */
    public boolean resetClcokInTimeData(String analysisDate, ClockPointDTO resetClcokDTO, List<Map<String, Object>> clockInTimeList, List<String> needClockDateList, List<ClockPointDTO> clcokInTimeData, List<Map<String, Object>> scheduleResult) {
        // Re-matches one point on the opposite side of its current timeType, searching around its
        // elastic time if it has one and its classTime otherwise. It returns true and updates the
        // DTO only when the candidate passes every check, and leaves the DTO untouched when it
        // returns false.
        String restTime = resetClcokDTO.getClassTime();
        if (resetClcokDTO.getElasticTime() != null && !"".equals(resetClcokDTO.getElasticTime())) {
            restTime = resetClcokDTO.getElasticTime();
        }
        //重新获取最接近的打卡记录
        Map<ClockPointEnum, Map<String, Object>> nearestClcokInTime = Utils.getNearestClcokInTimeCmd(restTime, clockInTimeList);
        ClockPointEnum pointType = resetClcokDTO.getPointType();
        ClockPointEnum timeType = resetClcokDTO.getTimeType();
        String time = resetClcokDTO.getClassTime();
        ClockPointEnum newtimeType = null;
        if (timeType.equals(ClockPointEnum.BEFORE)) {
            newtimeType = ClockPointEnum.AFTER;
        } else if (timeType.equals(ClockPointEnum.AFTER)) {
            newtimeType = ClockPointEnum.BEFORE;
        }
        if (nearestClcokInTime.get(newtimeType) != null) {
            Map<String, Object> newClockTimeMap = nearestClcokInTime.get(newtimeType);
            String newClockTime = newClockTimeMap.get("signdate") + " " + newClockTimeMap.get("signtime");
            //获取下标
            int index = clcokInTimeData.indexOf(resetClcokDTO);
            if (newtimeType.equals(ClockPointEnum.BEFORE)) {
                if (pointType.equals(ClockPointEnum.START)) {
                    //获取当前班次的信息
                    Map<String, Object> needClockIn = scheduleResult.stream().filter(e -> {
                        String dtkssj = Utils.getkssjTime(e, analysisDate);
                        if (time.equals(dtkssj)) {
                            return true;
                        }
                        return false;
                    }).findFirst().orElse(Maps.newHashMap());
                    int tqdkfzs = 60;
                    if (Util.null2String(needClockIn.get("tqdkfzs")).equals("") && !"".equals(getBeforeClockTime(needClockDateList, restTime))) {
                        tqdkfzs = DateUtil.getBetWeenMinutes(getBeforeClockTime(needClockDateList, restTime), restTime);
                    } else {
                        tqdkfzs = Util.null2String(needClockIn.get("tqdkfzs")).equals("") ? 60 : Integer.valueOf(needClockIn.get("tqdkfzs").toString());
                    }
                    // Example: restTime 09:00 with a window of 60 drops a candidate at 07:59 and
                    // keeps one at 08:00, which must still pass the checks below.
                    if ((DateUtil.getTime(newClockTime).compareTo(DateUtil.getTime(DateUtil.beforeMinutes(restTime, tqdkfzs))) < 0)) {
                        newClockTimeMap = null;
                    }
                }
                // The neighbour bounds use classTime rather than restTime, so they still find the
                // point's entry in needClockDateList when it has an elastic time.
                if ((!getBeforeClockTime(needClockDateList, time).equals(""))) {
                    if (DateUtil.getTime(newClockTime).compareTo(DateUtil.getTime(getBeforeClockTime(needClockDateList, time))) <= 0) {
                        newClockTimeMap = null;
                    }

                }
                // The candidate is also dropped when it is the same record object that the
                // preceding point in clcokInTimeData already holds.
                if (index - 1 >= 0) {
                    ClockPointDTO resetBeforeDTO = clcokInTimeData.get(index - 1);
                    Map<String, Object> resetBeforeClcokInTimeMap = resetBeforeDTO.getClockTime();
                    //若与前一个卡点的打卡记录相同，则设置为空
                    if (newClockTimeMap == resetBeforeClcokInTimeMap) {
                        newClockTimeMap = null;
                    }
                }
            } else if (newtimeType.equals(ClockPointEnum.AFTER)) {
                // An END point looking later is held to its thdkfzs window in the same way, with
                // its segment found by end time equal to classTime.
                if (pointType.equals(ClockPointEnum.END)) {
                    //获取当前班次的信息
                    Map<String, Object> needClockIn = scheduleResult.stream().filter(e -> {
                        String dtjssj = Utils.getjssjTime(e, analysisDate);
                        if (time.equals(dtjssj)) {
                            return true;
                        }
                        return false;
                    }).findFirst().orElse(Maps.newHashMap());

                    int thdkfzs = 60;
                    if (Util.null2String(needClockIn.get("thdkfzs")).equals("") && !"".equals(getNextClockTime(needClockDateList, restTime))) {
                        thdkfzs = DateUtil.getBetWeenMinutes(restTime, getNextClockTime(needClockDateList, restTime));
                    } else {
                        thdkfzs = Util.null2String(needClockIn.get("thdkfzs")).equals("") ? 60 : Integer.valueOf(needClockIn.get("thdkfzs").toString());
                    }
                    if ((DateUtil.getTime(newClockTime).compareTo(DateUtil.getTime(DateUtil.AfterMinutes(restTime, thdkfzs))) > 0)) {
                        newClockTimeMap = null;
                    }

                }
                // A later candidate must come strictly before the next needed point after
                // classTime.
                if ((!getNextClockTime(needClockDateList, time).equals(""))) {
                    if (DateUtil.getTime(newClockTime).compareTo(DateUtil.getTime(getNextClockTime(needClockDateList, time))) >= 0) {
                        newClockTimeMap = null;
                    }

                }

            }
            // Only a candidate that survives every check is written back; the new timeType and
            // clockTime are set together.
            if (newClockTimeMap != null) {
                resetClcokDTO.setTimeType(newtimeType);
                resetClcokDTO.setClockTime(newClockTimeMap);
                return true;
            }

        }
        return false;

    }

    //调整加班班次前后紧挨着的上下班卡点
    public List<Map<String, Object>> adjustWorkOverTimeClock(List<Map<String, Object>> scheduleResult, String analysisDate) {
        // Returns a new list sorted by start time that holds the same maps, and clears matched
        // flags on those maps in place. Every segment's bdlx is read with equals, and the ksdk and
        // jsdk of a touching pair are read the same way, so those values must be non-null.
        scheduleResult = scheduleResult.stream().sorted(Comparator.comparing(e -> DateUtil.getTime(Utils.getkssjTime(e, analysisDate)).toInstant(ZoneOffset.of("+8")).toEpochMilli())).collect(Collectors.toList());
        for (int i = 0; i < scheduleResult.size(); i++) {
            Map<String, Object> scheduleMap = scheduleResult.get(i);
            // Only OVERTIME_PLAN segments trigger the check. Their neighbours are the adjacent
            // entries in start order; the first and last entries have only one neighbour.
            if (scheduleMap.get("bdlx").equals(ClassSegmentTypeEnum.OVERTIME_PLAN.getKey())) {
                String kssj = Utils.getkssjTime(scheduleMap, analysisDate);
                String jssj = Utils.getjssjTime(scheduleMap, analysisDate);
                Map<String, Object> beforeScheduleMap = ((i - 1 >= 0) ? scheduleResult.get(i - 1) : null);
                Map<String, Object> afterScheduleMap = (((i + 1) <= scheduleResult.size() - 1) ? scheduleResult.get(i + 1) : null);
                if (beforeScheduleMap != null) {
                    String beforejssj = Utils.getjssjTime(beforeScheduleMap, analysisDate);
                    // A work-type segment that ends exactly when the overtime starts, with both
                    // flags checked, loses both points. Example: work 09:00–18:00 with jsdk
                    // checked, then overtime 18:00–20:00 with ksdk checked: both 18:00 flags are
                    // cleared, leaving 09:00 and 20:00 as the clock points of the pair.
                    if (DateUtil.getTime(kssj).compareTo(DateUtil.getTime(beforejssj)) == 0 && ifWorkClassSegment(beforeScheduleMap.get("bdlx").toString())) {
                        if (scheduleMap.get("ksdk").equals(CheckBoxEnum.CHECKED.getKey()) && (beforeScheduleMap.get("jsdk").equals(CheckBoxEnum.CHECKED.getKey()))) {
                            scheduleMap.put("ksdk", CheckBoxEnum.UNCHECKED.getKey());
                            beforeScheduleMap.put("jsdk", CheckBoxEnum.UNCHECKED.getKey());
                        }
                    }
                }
                if (afterScheduleMap != null) {
                    String afterkssj = Utils.getkssjTime(afterScheduleMap, analysisDate);
                    // The same applies to a work-type segment that starts exactly when the
                    // overtime ends. Two back-to-back OVERTIME_PLAN segments also qualify, because
                    // ifWorkClassSegment accepts that type. Once the first one clears the shared
                    // flags, the second finds them unchecked and changes nothing.
                    if (DateUtil.getTime(jssj).compareTo(DateUtil.getTime(afterkssj)) == 0 && ifWorkClassSegment(afterScheduleMap.get("bdlx").toString())) {
                        if (scheduleMap.get("jsdk").equals(CheckBoxEnum.CHECKED.getKey()) && (afterScheduleMap.get("ksdk").equals(CheckBoxEnum.CHECKED.getKey()))) {
                            scheduleMap.put("jsdk", CheckBoxEnum.UNCHECKED.getKey());
                            afterScheduleMap.put("ksdk", CheckBoxEnum.UNCHECKED.getKey());
                        }

                    }
                }
            }
        }
        return scheduleResult;
    }

    /**
     * Returns true for exactly five segment types: WORK_TIME, EXTENDED_OVERTIME, OVERTIME_PLAN,
     * EARLY_OVERTIME and OVERTIME_IN_CLASS. The argument must be non-null, because equals is
     * called on it.
     */
    public boolean ifWorkClassSegment(String classSegmentType) {
        if (classSegmentType.equals(ClassSegmentTypeEnum.WORK_TIME.getKey())
                || classSegmentType.equals(ClassSegmentTypeEnum.EXTENDED_OVERTIME.getKey())
                || classSegmentType.equals(ClassSegmentTypeEnum.OVERTIME_PLAN.getKey())
                || classSegmentType.equals(ClassSegmentTypeEnum.EARLY_OVERTIME.getKey())
                || classSegmentType.equals(ClassSegmentTypeEnum.OVERTIME_IN_CLASS.getKey())) {
            return true;
        }
        return false;
    }
}
