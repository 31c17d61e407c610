/*
 * Binds the resource methods inherited from VocationAction to /attendance/vocation, and adds no
 * request handling of its own.
 */
package com.api.attendance.vocation;

import com.engine.attendance.vacation.web.VocationAction;

import javax.ws.rs.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/attendance/vocation")
public class VocationActionApi extends VocationAction {
	
	private static final Logger log = LoggerFactory.getLogger(VocationActionApi.class);
}
