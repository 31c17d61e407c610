// Stand-in for e-cology's com.api.browser.bean.ListHeadBean: one column head of the selected-values list.
package com.api.browser.bean;

import com.api.browser.util.BoolAttr;

public class ListHeadBean {

    private final String dataIndex;
    private String title = "";
    private int showType;
    private BoolAttr isInputCol = BoolAttr.FALSE;
    private BoolAttr hide = BoolAttr.FALSE;

    /** 隐藏列，如 ("id", TRUE) */
    public ListHeadBean(String dataIndex, BoolAttr hide) {
        this.dataIndex = dataIndex;
        this.hide = hide;
    }

    public ListHeadBean(String dataIndex, String title, int showType, BoolAttr isInputCol) {
        this.dataIndex = dataIndex;
        this.title = title;
        this.showType = showType;
        this.isInputCol = isInputCol;
    }

    public String getDataIndex() { return dataIndex; }
    public String getTitle() { return title; }
    public int getShowType() { return showType; }
    public BoolAttr getIsInputCol() { return isInputCol; }
    public BoolAttr getHide() { return hide; }
}
