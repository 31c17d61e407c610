/*
 * Command that returns the attendance items for an overtime case. execute passes the stored params
 * to ItemFilter.filter with WORK_OVERTIME as the type, and getLogContext returns null, so no log
 * context is supplied.
 */
package com.engine.attendance.attendanceanalysis.cmd.item;

import com.engine.attendance.enums.AttendanceItemTypeEnum;
import com.engine.common.biz.AbstractCommonCommand;
import com.engine.common.entity.BizLogContext;
import com.engine.core.interceptor.CommandContext;

import java.util.Map;

/**
 * 适用的加班考勤项目
 */
public class WorkOvertimeItemCmd extends AbstractCommonCommand<Map<String, Object>> {

    public WorkOvertimeItemCmd(Map<String, Object> params) {
        this.params = params;
    }

    @Override
    public BizLogContext getLogContext() {
        return null;
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        return ItemFilter.filter(params, AttendanceItemTypeEnum.WORK_OVERTIME);
    }
}
