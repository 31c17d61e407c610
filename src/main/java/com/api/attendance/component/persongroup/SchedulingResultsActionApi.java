/*
 * Mounts SchedulingResultsAction at /attendance/schedulingresults, a sibling path of
 * /attendance/persongroup rather than one beneath it.
 */
package com.api.attendance.component.persongroup;

import com.engine.attendance.component.persongroup.web.SchedulingResultsAction;

import javax.ws.rs.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/attendance/schedulingresults")
public class SchedulingResultsActionApi extends SchedulingResultsAction {
	
	private static final Logger log = LoggerFactory.getLogger(SchedulingResultsActionApi.class);
}
