// Stand-in for e-cology's weaver.general.Util: the two string helpers this module calls.
package weaver.general;

public class Util {

    /** null 为 ""，其余取 toString() */
    public static String null2String(Object s) {
        return s == null ? "" : s.toString();
    }

    /** 清理界面输入，供拼进 SQL 字符串：单引号加倍 */
    public static String fromScreen2(String s, int languageId) {
        return null2String(s).replace("'", "''");
    }
}
