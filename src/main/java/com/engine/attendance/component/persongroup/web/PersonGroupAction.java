/*
 * Declares an empty public class with no members.
 */
package com.engine.attendance.component.persongroup.web;

public class PersonGroupAction {
}
