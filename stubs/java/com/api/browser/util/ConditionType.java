// Stand-in for e-cology's com.api.browser.util.ConditionType: kind of a search field.
package com.api.browser.util;

public enum ConditionType {
    INPUT
}
