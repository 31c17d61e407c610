/*
 * Publishes the inherited EnterpriseCalendarApi endpoints under the REST base path
 * /attendance/enterpriseCalendar.
 */
package com.api.attendance.enterpriseCalendar;

import com.engine.attendance.workflow.web.EnterpriseCalendarApi;

import javax.ws.rs.Path;

@Path("/attendance/enterpriseCalendar")
public class EnterpriseCalendarActionApi extends EnterpriseCalendarApi {
}
