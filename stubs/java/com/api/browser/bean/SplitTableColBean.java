// Stand-in for e-cology's com.api.browser.bean.SplitTableColBean: one column of a browser list.
package com.api.browser.bean;

import com.api.browser.util.BoolAttr;

public class SplitTableColBean {

    private String hide = "false";
    private String width = "";
    private String text = "";
    private String column;
    private String orderkey = "";
    private BoolAttr isInputCol = BoolAttr.FALSE;
    private int showType;

    /** 隐藏列，如 ("true", "id") */
    public SplitTableColBean(String hide, String column) {
        this.hide = hide;
        this.column = column;
    }

    public SplitTableColBean(String width, String text, String column, String orderkey) {
        this.width = width;
        this.text = text;
        this.column = column;
        this.orderkey = orderkey;
    }

    public SplitTableColBean setIsInputCol(BoolAttr isInputCol) {
        this.isInputCol = isInputCol;
        return this;
    }

    public SplitTableColBean setShowType(int showType) {
        this.showType = showType;
        return this;
    }

    public String getHide() { return hide; }
    public String getWidth() { return width; }
    public String getText() { return text; }
    public String getColumn() { return column; }
    public String getOrderkey() { return orderkey; }
    public BoolAttr getIsInputCol() { return isInputCol; }
    public int getShowType() { return showType; }

    @Override
    public String toString() {
        return "{column=" + column + ", text=" + text + ", hide=" + hide + ", width=" + width + "}";
    }
}
