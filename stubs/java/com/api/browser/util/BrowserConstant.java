// Stand-in for e-cology's com.api.browser.util.BrowserConstant: map keys of browser requests and answers.
package com.api.browser.util;

public class BrowserConstant {
    public static final String BROWSER_RESULT_CONDITIONS = "conditions";
    public static final String BROWSER_MULT_DEST_SELECTIDS = "selectids";
    public static final String BROWSER_RESULT_COLUMN = "columns";
    public static final String BROWSER_RESULT_DATA = "datas";
    public static final String BROWSER_RESULT_TYPE = "type";
}
