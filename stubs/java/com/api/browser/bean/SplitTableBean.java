// Stand-in for e-cology's com.api.browser.bean.SplitTableBean: the query and columns of a browser list.
package com.api.browser.bean;

import java.util.List;

public class SplitTableBean {

    private final String backFields;
    private final String fromSql;
    private final String sqlwhere;
    private final String orderBy;
    private final String primaryKey;
    private final String sortWay;
    private final List<SplitTableColBean> cols;

    public SplitTableBean(String backFields, String fromSql, String sqlwhere, String orderBy,
                          String primaryKey, String sortWay, List<SplitTableColBean> cols) {
        this.backFields = backFields;
        this.fromSql = fromSql;
        this.sqlwhere = sqlwhere;
        this.orderBy = orderBy;
        this.primaryKey = primaryKey;
        this.sortWay = sortWay;
        this.cols = cols;
    }

    public String getBackFields() { return backFields; }
    public String getFromSql() { return fromSql; }
    public String getSqlwhere() { return sqlwhere; }
    public String getOrderBy() { return orderBy; }
    public String getPrimaryKey() { return primaryKey; }
    public String getSortWay() { return sortWay; }
    public List<SplitTableColBean> getCols() { return cols; }

    @Override
    public String toString() {
        return "SplitTableBean{backFields=" + backFields + ", fromSql=" + fromSql + ", sqlwhere=" + sqlwhere
                + ", orderBy=" + orderBy + ", primaryKey=" + primaryKey + ", sortWay=" + sortWay + ", cols=" + cols + "}";
    }
}
