/*
 * Declares an empty public class; it holds no fields or methods.
 */
package com.engine.common.web;

public class CommonAction {
}
