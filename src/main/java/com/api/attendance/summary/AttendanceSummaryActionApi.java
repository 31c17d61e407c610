/*
 * Exposes the inherited AttendanceSummaryApi endpoints under the REST base path
 * /attendance/summary.
 */
package com.api.attendance.summary;

import com.engine.attendance.workflow.web.AttendanceSummaryApi;

import javax.ws.rs.Path;

@Path("/attendance/summary")
public class AttendanceSummaryActionApi extends AttendanceSummaryApi {
}
