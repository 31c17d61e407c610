/*
 * Exposes the inherited CommonAction endpoints at /operate/common, outside the /attendance prefix.
 */
package com.api.attendance.common;

import com.engine.common.web.CommonAction;

import javax.ws.rs.Path;

@Path("/operate/common")
public class CommonActionApi extends CommonAction {
}
