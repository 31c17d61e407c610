/*
 * Runs a parameterized query through RecordSet and copies every row into a HashMap keyed by the
 * lowercase column name. Callers therefore read columns such as "rqlx" however the database cases
 * them, and get the rows in result-set order.
 */
package com.engine.common.util;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import weaver.conn.RecordSet;

public class DbTools {

    /**
     * 查询结果转为列表：列名小写，值为字符串（NULL 为 ""）
     */
    public static List<Map<String, Object>> getSqlToList(String sql, Object... params) {
        List<Map<String, Object>> dataList = Lists.newArrayList();
        RecordSet rs = new RecordSet();
        rs.executeQuery(sql, params);
        String[] columns = rs.getColumnName();
        while (rs.next()) {
            Map<String, Object> row = Maps.newHashMap();
            for (String column : columns) {
                row.put(column.toLowerCase(), rs.getString(column));
            }
            dataList.add(row);
        }
        return dataList;
    }
}
