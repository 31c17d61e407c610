/*
 * Exposes the inherited BusinessTripsApplyApi endpoints under the base path
 * /attendance/businesstripsapply.
 */
package com.api.attendance.workflow;

import com.engine.attendance.workflow.web.BusinessTripsApplyApi;

import javax.ws.rs.Path;

@Path("/attendance/businesstripsapply")
public class BusinessTripsApplyActionApi extends BusinessTripsApplyApi {
}
