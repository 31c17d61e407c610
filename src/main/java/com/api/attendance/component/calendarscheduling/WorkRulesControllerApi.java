/*
 * Serves the WorkRulesController resource methods under /attendance/component/calendarscheduling
 * without overriding any of them.
 */
package com.api.attendance.component.calendarscheduling;

import com.engine.attendance.component.calendarscheduling.web.WorkRulesController;

import javax.ws.rs.Path;

@Path("/attendance/component/calendarscheduling")
public class WorkRulesControllerApi extends WorkRulesController {
}
