/*
 * Provides the shared fixture: an in-process host on an in-memory H2 database, a way to POST to
 * its /api endpoints, and helpers that seed data and read back results. The helpers seed shifts,
 * schedules, punches, attendance items, plans and calendar days. Seeding helpers return the new
 * row id so later helpers can link rows. analyse triggers the analysis, and results and
 * resultItems read the uf_jcl_kq_cqjg tables it writes.
 */
package com.engine.attendance;

import com.engine.common.util.DbTools;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.junit.BeforeClass;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import weaver.conn.RecordSet;
import weaver.host.EcologyHost;

/**
 * 测试公共部分：H2 内存库上的 e-cology 宿主（EcologyHost），造数与查询
 */
public abstract class AttendanceTestSupport {

    /**
     * Shared by every subclass; it is non-null once the host has started, so the host starts at
     * most once.
     */
    private static Server server;

    @BeforeClass
    public static synchronized void startHost() throws Exception {
        // The database is initialised and a default calendar (id 1, mrrl 1) is inserted before the
        // server starts. calendarDay writes into that calendar, and GetDateCmd without glpb
        // selects it.
        if (server == null) {
            EcologyHost.initDatabase();
            insert("uf_jcl_kq_rlmc", "id", 1, "mc", "默认日历", "mrrl", 1);
            // Port 0 lets the server pick a free port; post reads the actual port from the first
            // connector.
            server = EcologyHost.start(0);
        }
    }

    /** 以 e-cology 的方式 POST 表单参数到 /api 下的接口，返回 JSON */
    protected static JSONObject post(String path, String form) throws Exception {
        int port = ((ServerConnector) server.getConnectors()[0]).getLocalPort();
        HttpURLConnection conn = (HttpURLConnection) new URL("http://127.0.0.1:" + port + "/api" + path).openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        // form must already be URL-encoded; it is sent as UTF-8 bytes.
        conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = conn.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        try (InputStream in = conn.getInputStream()) {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            byte[] bytes = new byte[4096];
            // Reads until read returns no bytes. A failing HTTP status makes getInputStream throw
            // before anything is read.
            for (int n; (n = in.read(bytes)) > 0; ) {
                buffer.write(bytes, 0, n);
            }
            return JSON.parseObject(buffer.toString("UTF-8"));
        }
    }

    /** 插入一行（列、值交替），返回新行 id */
    protected static String insert(String table, Object... columnsAndValues) {
        StringBuilder columns = new StringBuilder();
        StringBuilder marks = new StringBuilder();
        // The value count is half the argument count, so an odd trailing argument is ignored. For
        // example, ("a", 1, "b", 2) gives "insert into t (a,b) values (?,?)".
        Object[] values = new Object[columnsAndValues.length / 2];
        for (int i = 0; i < values.length; i++) {
            columns.append(i == 0 ? "" : ",").append(columnsAndValues[2 * i]);
            marks.append(i == 0 ? "?" : ",?");
            values[i] = columnsAndValues[2 * i + 1];
        }
        // A false result from executeUpdate becomes an exception, so a bad fixture fails the test
        // at once.
        if (!new RecordSet().executeUpdate("insert into " + table + " (" + columns + ") values (" + marks + ")", values)) {
            throw new IllegalStateException("insert into " + table + " failed");
        }
        // The returned id is the table's largest id, which is the new row as long as ids increase
        // with each insert.
        return rows("select max(id) id from " + table).get(0).get("id").toString();
    }

    protected static List<Map<String, Object>> rows(String sql, Object... params) {
        return DbTools.getSqlToList(sql, params);
    }

    /** 班次：每段 "班段类型,开始,结束,开始打卡,结束打卡"，其余字段取常用值 */
    protected static String shift(String... segments) {
        // The shift row gets fixed defaults. Each segment string splits into bdlx, kssj, jssj,
        // ksdk and jsdk, and every segment allows 60 punch minutes on either side.
        String id = insert("uf_jcl_kq_bcxx", "mc", "班次", "edsc", "480", "sfdx", "0", "sfkt", "0");
        for (String segment : segments) {
            String[] s = segment.split(",");
            insert("uf_jcl_kq_bcxx_dt1", "mainid", id, "bdlx", s[0], "kssj", s[1], "jssj", s[2], "ksdk", s[3], "jsdk", s[4],
                    "tqdkfzs", "60", "thdkfzs", "60", "edxss", "0", "gsrq", "1");
        }
        return id;
    }

    /** 09:00-12:00 工作、12:00-13:00 午休、13:00-18:00 工作 */
    protected static String dayShift() {
        // Only the first segment takes the start punch and only the last takes the end punch
        // (ksdk/jsdk 1); the lunch segment takes neither.
        return shift("1,09:00,12:00,1,0", "2,12:00,13:00,0,0", "1,13:00,18:00,0,1");
    }

    /** 默认日历中某天的日期类型 */
    protected static void calendarDay(String date, String rqlx) {
        // merge, keyed on calendar and date, lets the same day be set again; the year is the first
        // four characters of date.
        new RecordSet().executeUpdate("merge into uf_jcl_kq_rlxx (rlmc, nd, rq, rqlx) key (rlmc, rq) values (1, ?, ?, ?)", date.substring(0, 4), date, rqlx);
    }

    protected static void schedule(String userId, String date, String shiftId) {
        // Rows carry pblx 0 and pbdx set to the user, which are the two values
        // getSchedulingInFormation filters on.
        insert("uf_pbjg", "pblx", "0", "pbdx", userId, "bcrq", date, "bcxx", shiftId, "rqlx", "0", "sfxx", "0");
    }

    protected static void punch(String userId, String date, String... times) {
        for (String time : times) {
            // One punch row is inserted per time, all on the same date.
            insert("hrmschedulesign", "userid", userId, "signdate", date, "signtime", time);
        }
    }

    /** 考勤项目（列、值交替，缺省核算量 1、单位分钟） */
    protected static String item(String name, Object... columnsAndValues) {
        // LinkedHashMap keeps the column order and lets later pairs override the defaults. For
        // example, item("x", "hsdw", "3") stores hsl 1 and hsdw 3.
        Map<Object, Object> values = new LinkedHashMap<>();
        values.put("mc", name);
        values.put("hsl", "1");
        values.put("hsdw", "2");
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put(columnsAndValues[i], columnsAndValues[i + 1]);
        }
        List<Object> all = new ArrayList<>();
        values.forEach((column, value) -> {
            all.add(column);
            all.add(value);
        });
        return insert("uf_jcl_kq_kqxm", all.toArray());
    }

    /** 把考勤项目通过考勤方案分配给人员 */
    protected static void plan(String userId, String... itemIds) {
        // Item ids are stored as one comma-separated kqxm value.
        insert("uf_jcl_kq_kqfa", "mc", "方案", "ry", userId, "kqxm", String.join(",", itemIds));
    }

    protected static JSONObject analyse(String userId, String startDate, String endDate) throws Exception {
        // userId and the dates go into the form unencoded, so they must be URL-safe; several users
        // are passed as a comma list such as "2002,2003".
        return post("/attendance/attendanceAnalysis/attendanceAnalysis", "userId=" + userId + "&startDate=" + startDate + "&endDate=" + endDate);
    }

    /** 某人某天的出勤结果行 */
    protected static List<Map<String, Object>> results(String userId, String date) {
        return rows("select * from uf_jcl_kq_cqjg where ygid = ? and rq = ?", userId, date);
    }

    /** 某人某天的出勤结果项目：项目 -> 时长 */
    protected static List<Map<String, Object>> resultItems(String userId, String date) {
        // Sorting by detail id returns the items in the order they were inserted.
        return rows("select b.xm, b.xmsc from uf_jcl_kq_cqjg a join uf_jcl_kq_cqjg_dt1 b on a.id = b.mainid where a.ygid = ? and a.rq = ? order by b.id", userId, date);
    }
}
