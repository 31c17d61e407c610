/*
 * Declares an empty public class with no members.
 */
package com.engine.attendance.attendanceplan.web;

public class AttendancePlanAction {
}
