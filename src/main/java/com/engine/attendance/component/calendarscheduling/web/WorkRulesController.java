/*
 * Declares an empty public class with no members.
 */
package com.engine.attendance.component.calendarscheduling.web;

public class WorkRulesController {
}
