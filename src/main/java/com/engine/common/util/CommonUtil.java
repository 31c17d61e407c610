/*
 * Two helpers: a membership test on a delimited string, and a lookup of a person's day type. The
 * lookup tries the personal schedule result in uf_pbjg first, then the default calendar through
 * Utils.getDateType, and throws when neither yields a value.
 */
package com.engine.common.util;

import java.util.Arrays;
import java.util.List;
import java.util.Map;

import weaver.general.Util;

public class CommonUtil {

    /**
     * 逗号等分隔的字符串中是否有等于 value 的一项
     */
    public static boolean ifContainStr(String str, String value, String separator) {
        if (str == null || "".equals(str.trim())) {
            return false;
        }
        // split treats separator as a regular expression, so a character such as "|" or "." does
        // not split as a plain character would.
        return Arrays.asList(str.split(separator)).contains(value);
    }

    /**
     * 人员某天的日期类型：先取个人排班结果，没有再取默认日历，都没有则抛出异常
     */
    public static String getRqlx(String userId, String date) throws Exception {
        String sql = "select rqlx from uf_pbjg where pblx = '0' and pbdx = ? and bcrq = ?";
        List<Map<String, Object>> dataList = DbTools.getSqlToList(sql, userId, date);
        String rqlx = dataList.size() > 0 ? Util.null2String(dataList.get(0).get("rqlx")) : "";
        if ("".equals(rqlx)) {
            rqlx = Utils.getDateType(date, "");
        }
        if ("".equals(rqlx)) {
            throw new Exception("未找到日期类型, userId: " + userId + ", date: " + date);
        }
        return rqlx;
    }
}
