/*
 * Declares an empty public class that has no fields, constructors or methods.
 */
package com.engine.attendance.vacation.web;

public class VocationAction {
}
