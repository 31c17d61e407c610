package com.engine.attendance.attendanceplan.service;

import java.util.Map;

/**
 * 考勤方案接口
 */
public interface AttendancePlanService {
    /**
     * 获取人员在时间段内的考勤项目
     * @param param startDate、endDate、resourceId
     * @return data：考勤项目列表
     */
    Map<String, Object> getAttendanceItemsByPerson(Map<String, Object> param);
}
