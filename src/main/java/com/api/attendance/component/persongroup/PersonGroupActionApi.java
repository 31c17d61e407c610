/*
 * Registers the PersonGroupAction resource methods at base path /attendance/persongroup, and all
 * request handling is inherited from that parent.
 */
package com.api.attendance.component.persongroup;

import com.engine.attendance.component.persongroup.web.PersonGroupAction;

import javax.ws.rs.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Path("/attendance/persongroup")
public class PersonGroupActionApi extends PersonGroupAction {
	
	private static final Logger log = LoggerFactory.getLogger(PersonGroupActionApi.class);
}
