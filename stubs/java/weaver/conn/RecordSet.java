// Stand-in for e-cology's weaver.conn.RecordSet: runs SQL over JDBC (a connection per statement)
// and keeps the rows of the last query in memory; values as String, SQL NULL as "".
package weaver.conn;

import java.math.BigDecimal;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RecordSet {
    private static final Logger log = LoggerFactory.getLogger(RecordSet.class);

    public static final String DEFAULT_URL = "jdbc:h2:./data/ecology;MODE=MySQL;DATABASE_TO_LOWER=TRUE;AUTO_SERVER=TRUE";

    private String[] columns = new String[0];
    private List<String[]> rows = new ArrayList<>();
    private int cursor = -1;

    /** 数据库地址：系统属性 ecology.jdbc.url，缺省为本地 H2 文件库 */
    public static String getJdbcUrl() {
        return System.getProperty("ecology.jdbc.url", DEFAULT_URL);
    }

    public static Connection getConnection() throws SQLException {
        return DriverManager.getConnection(getJdbcUrl());
    }

    public boolean executeQuery(String sql, Object... params) {
        return run(sql, params);
    }

    public boolean executeUpdate(String sql, Object... params) {
        return run(sql, params);
    }

    public boolean execute(String sql) {
        return run(sql);
    }

    private boolean run(String sql, Object... params) {
        columns = new String[0];
        rows = new ArrayList<>();
        cursor = -1;
        try (Connection conn = getConnection(); PreparedStatement ps = conn.prepareStatement(sql)) {
            for (int i = 0; i < params.length; i++) {
                ps.setObject(i + 1, params[i]);
            }
            if (ps.execute()) {
                try (ResultSet rs = ps.getResultSet()) {
                    read(rs);
                }
            }
            return true;
        } catch (SQLException e) {
            log.error("SQL failed: {} params: {}", sql, Arrays.toString(params), e);
            return false;
        }
    }

    private void read(ResultSet rs) throws SQLException {
        ResultSetMetaData meta = rs.getMetaData();
        columns = new String[meta.getColumnCount()];
        for (int i = 0; i < columns.length; i++) {
            columns[i] = meta.getColumnLabel(i + 1).toLowerCase();
        }
        while (rs.next()) {
            String[] row = new String[columns.length];
            for (int i = 0; i < columns.length; i++) {
                Object value = rs.getObject(i + 1);
                if (value == null) {
                    row[i] = "";
                } else if (value instanceof BigDecimal) {
                    row[i] = ((BigDecimal) value).toPlainString();
                } else {
                    row[i] = rs.getString(i + 1);
                }
            }
            rows.add(row);
        }
    }

    public boolean next() {
        cursor++;
        return cursor < rows.size();
    }

    /** 当前行某列的值，列名不区分大小写；NULL 或无此列为 "" */
    public String getString(String col) {
        if (cursor < 0 || cursor >= rows.size()) {
            return "";
        }
        int index = Arrays.asList(columns).indexOf(col.toLowerCase());
        return index < 0 ? "" : rows.get(cursor)[index];
    }

    /** 当前行某列的整数值；空或非数字为 -1 */
    public int getInt(String col) {
        try {
            return new BigDecimal(getString(col).trim()).intValue();
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /** 上次查询的列名（小写） */
    public String[] getColumnName() {
        return columns.clone();
    }
}
