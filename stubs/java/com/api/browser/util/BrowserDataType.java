// Stand-in for e-cology's com.api.browser.util.BrowserDataType: how the browser's answer holds its data.
package com.api.browser.util;

public enum BrowserDataType {
    /** 一次给出全部数据 */
    LIST_ALL_DATA(1);

    private final int typeid;

    BrowserDataType(int typeid) {
        this.typeid = typeid;
    }

    public int getTypeid() {
        return typeid;
    }
}
