/*
 * Binds the resource methods inherited from AttendanceanalysisAction to the base path
 * /attendance/attendanceAnalysis and adds no request handling of its own.
 */
package com.api.attendance.attendanceAnalysis;

import com.engine.attendance.attendanceanalysis.web.AttendanceanalysisAction;

import javax.ws.rs.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/attendance/attendanceAnalysis")
public class AttendanceanalysisActionApi extends AttendanceanalysisAction {
	
	private static final Logger log = LoggerFactory.getLogger(AttendanceanalysisActionApi.class);
}
