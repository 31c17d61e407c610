/*
 * Exposes the inherited AllowanceApi endpoints under the REST base path /attendance/allowance.
 */
package com.api.attendance.allowance;

import com.engine.attendance.workflow.web.AllowanceApi;

import javax.ws.rs.Path;

@Path("/attendance/allowance")
public class AllowanceActionApi extends AllowanceApi {
}
