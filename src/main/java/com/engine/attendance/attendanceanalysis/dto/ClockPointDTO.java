package com.engine.attendance.attendanceanalysis.dto;

import com.engine.attendance.enums.ClockPointEnum;
import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Data;
import lombok.NoArgsConstructor;

import java.util.Map;

/**
 * @description: 时间点数据
 **/
@Data
@Builder
@AllArgsConstructor
@NoArgsConstructor
public class ClockPointDTO {


    /**
     * 班次时间
     */
    private String classTime;
    /**
     * 打卡时间类型
     */
    private ClockPointEnum pointType;

    /**
     * 状态
     */
    private ClockPointEnum timeType;

    /**
     * 弹性时间
     */
    private String elasticTime;

    /**
     * 班次类型
     */
    private String classSegmentType;

    /**
     * 打卡时间
     */
    private Map<String, Object> clockTime;

    /**
     * 是否记录
     */
    private boolean record;


}
