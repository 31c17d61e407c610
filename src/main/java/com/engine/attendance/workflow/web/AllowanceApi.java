/*
 * Declares an empty public class; it holds no fields or methods.
 */
package com.engine.attendance.workflow.web;

public class AllowanceApi {
}
