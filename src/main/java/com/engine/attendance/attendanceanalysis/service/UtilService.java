package com.engine.attendance.attendanceanalysis.service;

import com.engine.attendance.attendanceanalysis.dto.ClockPointDTO;

import java.util.List;
import java.util.Map;

/**
 * 工具类接口
 */
public interface UtilService {
    /**
     * 获取排班
     * @param param
     */
    Map<String, Object> getSchedulingInFormation(Map<String, Object> param);

    /**
     * 获取打卡时间
     * @return
     */
    List<Map<String, Object>> getClockInTime(Map<String, Object> param);

    /**
     * 记录项
     * @param param
     */
    void recordItem(Map<String, Object> param);

    /**
     * 操作打卡信息
     * @param clockInPoint 打卡list
     * @return 记录打卡信息
     */
    Map<String,Object> getNeedRecordClockInTime(List<ClockPointDTO> clockInPoint);

    /**
     * 构建打卡点
     *
     * @param param 工作制排班参数
     * @return List<ClockPointDTO> 排好序的打卡点信息
     */
    List<ClockPointDTO> getClockInPointCmd(Map<String, Object> param);


    /**
     * 计算时长
     * @param arg
     * @return
     */
    double computeAttendanceDuration(Map<String, Object> arg);
}
