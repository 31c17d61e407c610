/*
 * Binds the resource methods inherited from ProcessSubmitCheckApi to
 * /attendance/processsubmitcheck, and adds no request handling of its own.
 */
package com.api.attendance.workflow;

import com.engine.attendance.workflow.web.ProcessSubmitCheckApi;

import javax.ws.rs.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/attendance/processsubmitcheck")
public class ProcessSubmitCheckActionApi extends ProcessSubmitCheckApi {
	
	private static final Logger log = LoggerFactory.getLogger(ProcessSubmitCheckActionApi.class);
}
