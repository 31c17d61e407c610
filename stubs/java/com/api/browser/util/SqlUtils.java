// Stand-in for e-cology's com.api.browser.util.SqlUtils: tidies a built-up where clause.
package com.api.browser.util;

public class SqlUtils {

    /** 去掉 where 后的第一个 and（连同前面的 1=1）："where 1=1 and a" → "where a"；没有时原样返回 */
    public static String replaceFirstAnd(String sqlwhere) {
        return sqlwhere.replaceFirst("(?i)\\bwhere\\s+(1\\s*=\\s*1\\s+)?and\\s+", "where ");
    }
}
