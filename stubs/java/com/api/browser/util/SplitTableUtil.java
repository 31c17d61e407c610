// Stand-in for e-cology's com.api.browser.util.SplitTableUtil: runs a browser list's query and
// returns its columns ("columns") and rows ("datas": maps of lower-case column -> String).
package com.api.browser.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.api.browser.bean.SplitTableBean;

import weaver.conn.RecordSet;

public class SplitTableUtil {

    public static Map<String, Object> makeListDataResult(SplitTableBean table) {
        String sql = "select " + table.getBackFields() + " from " + table.getFromSql() + " " + table.getSqlwhere();
        if (!table.getOrderBy().trim().isEmpty()) {
            sql += " order by " + table.getOrderBy() + " " + table.getSortWay();
        }
        RecordSet rs = new RecordSet();
        rs.executeQuery(sql);
        String[] names = rs.getColumnName();
        List<Map<String, String>> datas = new ArrayList<>();
        while (rs.next()) {
            Map<String, String> row = new HashMap<>();
            for (String name : names) {
                row.put(name, rs.getString(name));
            }
            datas.add(row);
        }
        Map<String, Object> result = new HashMap<>();
        result.put(BrowserConstant.BROWSER_RESULT_COLUMN, table.getCols());
        result.put(BrowserConstant.BROWSER_RESULT_DATA, datas);
        return result;
    }
}
