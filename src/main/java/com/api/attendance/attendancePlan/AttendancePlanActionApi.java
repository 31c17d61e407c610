/*
 * Mounts the resource methods inherited from AttendancePlanAction under
 * /attendance/attendancePlan, and all request handling comes from that parent class.
 */
package com.api.attendance.attendancePlan;

import com.engine.attendance.attendanceplan.web.AttendancePlanAction;

import javax.ws.rs.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/attendance/attendancePlan")
public class AttendancePlanActionApi extends AttendancePlanAction {
	
	private static final Logger log = LoggerFactory.getLogger(AttendancePlanActionApi.class);
}
