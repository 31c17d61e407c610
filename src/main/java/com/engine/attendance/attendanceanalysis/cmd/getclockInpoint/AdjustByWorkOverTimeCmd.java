/*
 * Re-anchors clock points of overtime segments onto adjacent segments that join them with no gap,
 * so a punch is counted against the segment it actually falls in. execute finds each overtime
 * point's segment in the schedule, after dropping leave and business-trip segments. It then walks
 * backward from an end point, or forward from a start point, while each step meets all of these:
 * the neighbour touches the current segment and is not rest; the current segment is not regular
 * work time; and the shared boundary has no point or only an EMPTY one. The walk stops early once
 * the punch lies inside the current segment. When the walk moves, the original point is set to
 * record false and a copy is pinned to the reached segment's boundary; the result lists these
 * copies first, then every original point.
 */
package com.engine.attendance.attendanceanalysis.cmd.getclockInpoint;

import com.engine.attendance.attendanceanalysis.dto.ClockPointDTO;
import com.engine.attendance.enums.ClassSegmentTypeEnum;
import com.engine.attendance.enums.ClockPointEnum;
import com.engine.common.biz.AbstractCommonCommand;
import com.engine.common.entity.BizLogContext;
import com.engine.common.util.DateUtil;
import com.engine.common.util.Utils;
import com.engine.core.interceptor.CommandContext;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * @Description: 根据相邻班次的是不是同一时间进行调整
 **/

public class AdjustByWorkOverTimeCmd extends AbstractCommonCommand<Map<String, Object>> {
    private static final Logger log = LoggerFactory.getLogger(AdjustByWorkOverTimeCmd.class);


    /**
     * Stores the caller's map in the inherited params field; execute later reads clcokInPointList,
     * scheduleResult and analysisDate from it.
     */
    public AdjustByWorkOverTimeCmd(Map<String, Object> params) {
        this.params = params;
    }

    @Override
    public BizLogContext getLogContext() {
        // No business log context is produced for this command.
        return null;
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        Map<String, Object> resultMap = Maps.newHashMap();


        List<ClockPointDTO> clcokInPointList = (List<ClockPointDTO>) params.get("clcokInPointList");

        // Removing leave and trip segments here means every index below refers to this filtered
        // list, so those segments are never treated as neighbours.
        List<Map<String, Object>> scheduleResult = (List<Map<String, Object>>) params.get("scheduleResult");
        // 过滤掉请假和出差的班次
        scheduleResult = scheduleResult.stream()
                .filter(e -> !ClassSegmentTypeEnum.ASK_FOR_LEAVE.getKey().equals(e.get("bdlx"))
                        && !ClassSegmentTypeEnum.EVECTION.getKey().equals(e.get("bdlx")))
                .collect(Collectors.toList());
        String analysisDate = params.get("analysisDate").toString();
        // 请假和出差的班次
        List<Map<String, Object>> askForLeaveAndEvctionScheduleList = (List<Map<String, Object>>) params.get("askForLeaveAndEvctionScheduleList");

        List<ClockPointDTO> adjustClcokInPointList = Lists.newArrayList();


        // Only the input list is iterated; new points go to a separate list, so adding them cannot
        // disturb the loop.
        for (int i = 0; i < clcokInPointList.size(); i++) {
            ClockPointDTO clockPointDTO = clcokInPointList.get(i);
            String classTime = clockPointDTO.getClassTime();
            String classSegmentType = clockPointDTO.getClassSegmentType();

            if (Utils.ifOverTimeClassSegment(classSegmentType)) {
                // 如果是加班，与相邻班次比较
                int scheduleIndex = getScheduleIndex(classTime, clockPointDTO.getPointType(), scheduleResult, analysisDate);
                if (clockPointDTO.getPointType() == ClockPointEnum.END) {
                    // 向上比较
                    int adjustScheduleIndex = getBeforeAccordWithScheduleIndex(clcokInPointList, scheduleIndex, scheduleResult, clockPointDTO.getClockTime(), analysisDate);
                    // A smaller index means the clock-out actually belongs to an earlier
                    // contiguous segment. Example: work 08:00-12:00 at index 0 and overtime
                    // 12:00-14:00 at index 1, with a clock-out at 11:50 on the 14:00 END point.
                    // The walk reaches 0, so a new END point at 12:00 carrying the 11:50 punch is
                    // added.
                    if (adjustScheduleIndex < scheduleIndex) {
                        Map<String, Object> adjustScheduleMap = scheduleResult.get(adjustScheduleIndex);
                        // 相邻班次的结束时间
                        String jssj = Utils.getjssjTime(adjustScheduleMap, analysisDate);
                        // 原打卡点不再记录，改记到相邻班次的end
                        clockPointDTO.setRecord(false);
                        // The copy keeps the original timeType and punch but takes its class time
                        // and segment type from the reached segment.
                        ClockPointDTO adjustClockPointDTO = ClockPointDTO.builder()
                                .classTime(jssj)
                                .pointType(ClockPointEnum.END)
                                .timeType(clockPointDTO.getTimeType())
                                .classSegmentType(adjustScheduleMap.get("bdlx").toString())
                                .clockTime(clockPointDTO.getClockTime())
                                .record(true)
                                .build();
                        adjustClcokInPointList.add(adjustClockPointDTO);
                    }
                } else if (clockPointDTO.getPointType() == ClockPointEnum.START) {
                    // 向下比较
                    int adjustScheduleIndex = getAfterAccordWithScheduleIndex(clcokInPointList, scheduleIndex, scheduleResult, clockPointDTO.getClockTime(), analysisDate);
                    // Mirrors the END case: a larger index means the clock-in belongs to a later
                    // segment joined to this one.
                    if (adjustScheduleIndex > scheduleIndex) {
                        Map<String, Object> adjustScheduleMap = scheduleResult.get(adjustScheduleIndex);
                        // 相邻班次的开始时间
                        String kssj = Utils.getkssjTime(adjustScheduleMap, analysisDate);
                        // 原打卡点不再记录，改记到相邻班次的start
                        clockPointDTO.setRecord(false);
                        ClockPointDTO adjustClockPointDTO = ClockPointDTO.builder()
                                .classTime(kssj)
                                .pointType(ClockPointEnum.START)
                                .timeType(clockPointDTO.getTimeType())
                                .classSegmentType(adjustScheduleMap.get("bdlx").toString())
                                .clockTime(clockPointDTO.getClockTime())
                                .record(true)
                                .build();
                        adjustClcokInPointList.add(adjustClockPointDTO);
                    }
                }

            }

        }
        // 拼接数据
        adjustClcokInPointList.addAll(clcokInPointList);


        log.info("AdjustByWorkOverTimeCmd : [{}]", adjustClcokInPointList);

        // The output uses the same key as the input, so a later step can read the adjusted list
        // the same way.
        resultMap.put("clcokInPointList", adjustClcokInPointList);

        return resultMap;
    }

    /**
     * 向上寻找可以合并的加班时间
     */
    public int getBeforeAccordWithScheduleIndex(List<ClockPointDTO> clcokInPointList,
            int scheduleIndex,
            List<Map<String, Object>> scheduleResult,
            Map<String, Object> clockTimeMap,
            String analysisDate) {
        // The first segment has no predecessor, so the walk ends here; this is also the base case
        // of the recursion.
        if (scheduleIndex == 0) {
            return scheduleIndex;
        }

        // 加班班次
        Map<String, Object> scheduleMap = scheduleResult.get(scheduleIndex);
        // 上一个班次
        Map<String, Object> beforeScheduleMap = scheduleResult.get(scheduleIndex - 1);

        String dtkssj = Utils.getkssjTime(scheduleMap, analysisDate);
        String beforeDtjssj = Utils.getjssjTime(beforeScheduleMap, analysisDate);
        // 当前班次开始时间对应的打卡点
        ClockPointDTO nowclockPointDTO = null;
        // If several points share the start time, the last one in the list wins.
        for (ClockPointDTO clockPointDTO : clcokInPointList) {
            if (clockPointDTO.getClassTime().equals(dtkssj)) {
                nowclockPointDTO = clockPointDTO;
            }
        }
        String beforeClassSegment = beforeScheduleMap.get("bdlx").toString();

        // With no punch, the time stays empty and the early-stop test below is skipped, so the
        // walk continues as far as the other conditions allow.
        String clockTime = clockTimeMap == null ? "" : clockTimeMap.get("signdate") + " " + clockTimeMap.get("signtime");


        // All four must hold to step back: the previous segment is not rest, its end equals this
        // segment's start, this segment is not regular work time, and no non-EMPTY point already
        // sits on this start.
        if (!Utils.ifRestClassSegment(beforeClassSegment)
                && DateUtil.getTime(beforeDtjssj).compareTo(DateUtil.getTime(dtkssj)) == 0
                && !scheduleMap.get("bdlx").equals(ClassSegmentTypeEnum.WORK_TIME.getKey())
                && (nowclockPointDTO == null || nowclockPointDTO.getTimeType() == ClockPointEnum.EMPTY)) {
            // A punch at or after this segment's start already belongs here, so the walk stops on
            // the current index.
            if (clockTimeMap != null && DateUtil.getTime(clockTime).compareTo(DateUtil.getTime(dtkssj)) >= 0) {
                return scheduleIndex;
            }
            scheduleIndex--;
            // Each recursive call moves one segment earlier; the index-0 check bounds the depth.
            return getBeforeAccordWithScheduleIndex(clcokInPointList, scheduleIndex, scheduleResult, clockTimeMap, analysisDate);
        }
        return scheduleIndex;
    }

    /**
     * 向下寻找可以合并的加班时间
     */
    public int getAfterAccordWithScheduleIndex(List<ClockPointDTO> clcokInPointList,
            int scheduleIndex,
            List<Map<String, Object>> scheduleResult,
            Map<String, Object> clockTimeMap,
            String analysisDate) {
        // The last segment has no successor, so the forward walk ends here.
        if (scheduleIndex == scheduleResult.size() - 1) {
            return scheduleIndex;
        }

        // 当前
        Map<String, Object> scheduleMap = scheduleResult.get(scheduleIndex);
        // 下一个班次
        Map<String, Object> afterScheduleMap = scheduleResult.get(scheduleIndex + 1);

        String dtjssj = Utils.getjssjTime(scheduleMap, analysisDate);
        String afterDtkssj = Utils.getkssjTime(afterScheduleMap, analysisDate);

        String afterClassSegment = afterScheduleMap.get("bdlx").toString();

        String clockTime = clockTimeMap == null ? "" : clockTimeMap.get("signdate") + " " + clockTimeMap.get("signtime");

        // 当前班次结束时间对应的打卡点
        ClockPointDTO nowclockPointDTO = null;
        for (ClockPointDTO clockPointDTO : clcokInPointList) {
            if (clockPointDTO.getClassTime().equals(dtjssj)) {
                nowclockPointDTO = clockPointDTO;
            }
        }

        // 下一个班次不是休息且与当前班次时间相接
        if (!Utils.ifRestClassSegment(afterClassSegment)
                && DateUtil.getTime(afterDtkssj).compareTo(DateUtil.getTime(dtjssj)) == 0
                && !scheduleMap.get("bdlx").equals(ClassSegmentTypeEnum.WORK_TIME.getKey())
                && (nowclockPointDTO == null || nowclockPointDTO.getTimeType() == ClockPointEnum.EMPTY)) {
            // A punch at or before this segment's end belongs here, so the walk stops rather than
            // moving to the next segment.
            if (clockTimeMap != null && DateUtil.getTime(clockTime).compareTo(DateUtil.getTime(dtjssj)) <= 0) {
                return scheduleIndex;
            }
            scheduleIndex++;
            // Each call moves one segment later until the last index or a failed condition.
            return getAfterAccordWithScheduleIndex(clcokInPointList, scheduleIndex, scheduleResult, clockTimeMap, analysisDate);
        }

        return scheduleIndex;
    }


    /**
     * 获取当前时间在工作日程中的index：上班卡点按班段开始时间，下班卡点按班段结束时间
     */
    public int getScheduleIndex(String time, ClockPointEnum pointType, List<Map<String, Object>> scheduleResult, String analysisDate) {
        for (int i = 0; i < scheduleResult.size(); i++) {

            String dtkssj = Utils.getkssjTime(scheduleResult.get(i), analysisDate);
            String dtjssj = Utils.getjssjTime(scheduleResult.get(i), analysisDate);
            // START points compare against segment start times and all other point types against
            // end times; the first matching index is returned.
            if (ClockPointEnum.START == pointType ? dtkssj.equals(time) : dtjssj.equals(time)) {
                return i;
            }
        }
        // -1 signals that no segment boundary equals the given time.
        return -1;
    }


}
