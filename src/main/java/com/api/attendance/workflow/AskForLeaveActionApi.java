/*
 * Mounts the resource methods inherited from AskForLeaveAction under /attendance/askforleave, and
 * all handling comes from that parent class.
 */
package com.api.attendance.workflow;

import com.engine.attendance.workflow.web.AskForLeaveAction;

import javax.ws.rs.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/attendance/askforleave")
public class AskForLeaveActionApi extends AskForLeaveAction {
	
	private static final Logger log = LoggerFactory.getLogger(AskForLeaveActionApi.class);
}
