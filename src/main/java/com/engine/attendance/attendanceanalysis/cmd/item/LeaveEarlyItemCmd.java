/*
 * Command that returns the attendance items for a leave-early case. execute passes the stored
 * params to ItemFilter.filter with LEAVE_EARLY as the type, and getLogContext returns null, so no
 * log context is supplied.
 */
package com.engine.attendance.attendanceanalysis.cmd.item;

import com.engine.attendance.enums.AttendanceItemTypeEnum;
import com.engine.common.biz.AbstractCommonCommand;
import com.engine.common.entity.BizLogContext;
import com.engine.core.interceptor.CommandContext;

import java.util.Map;

/**
 * 适用的早退考勤项目
 */
public class LeaveEarlyItemCmd extends AbstractCommonCommand<Map<String, Object>> {

    public LeaveEarlyItemCmd(Map<String, Object> params) {
        this.params = params;
    }

    @Override
    public BizLogContext getLogContext() {
        return null;
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        return ItemFilter.filter(params, AttendanceItemTypeEnum.LEAVE_EARLY);
    }
}
