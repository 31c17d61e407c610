// Stand-in for e-cology's weaver.systeminfo.SystemEnv: label text from table htmllabelinfo.
package weaver.systeminfo;

import weaver.conn.RecordSet;

public class SystemEnv {

    /** 标签在某语言下的文字，没有时为 "" */
    public static String getHtmlLabelName(int labelId, int languageId) {
        RecordSet rs = new RecordSet();
        rs.executeQuery("select labelname from htmllabelinfo where indexid = ? and languageid = ?", labelId, languageId);
        return rs.next() ? rs.getString("labelname") : "";
    }
}
