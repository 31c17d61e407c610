/*
 * Tests the attendance item browser service and the startup listener against the shared test host.
 * They check four things: the search form offers one name field; a name filter and a list of
 * chosen ids return the matching items; an empty selection gives an empty result; and loading the
 * listener adds no menu control rows.
 */
package com.api.attendance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.api.attendance.browser.service.impl.KqxmBrowserService;
import com.api.attendance.listener.InitListener;
import com.api.browser.util.BrowserConstant;
import com.engine.attendance.AttendanceTestSupport;

import weaver.hrm.User;

/**
 * 考勤项目浏览框（由浏览框框架调用）与启动监听
 */
public class KqxmBrowserServiceAndInitListenerTest extends AttendanceTestSupport {

    /**
     * Each call builds a new service with a default User attached before it is used.
     */
    private static KqxmBrowserService browser() {
        KqxmBrowserService service = new KqxmBrowserService();
        service.setUser(new User());
        return service;
    }

    private static Map<String, Object> params(String key, String value) {
        Map<String, Object> params = new HashMap<>();
        params.put(key, value);
        return params;
    }

    @Test
    public void conditionsHoldTheNameInputWithItsLabel() throws Exception {
        JSONObject conditions = JSON.parseObject(JSON.toJSONString(browser().getBrowserConditionInfo(new HashMap<>())));
        assertEquals(1, conditions.getJSONArray(BrowserConstant.BROWSER_RESULT_CONDITIONS).size());
        JSONObject input = conditions.getJSONArray(BrowserConstant.BROWSER_RESULT_CONDITIONS).getJSONObject(0);
        assertEquals("kqxmName", input.getString("key"));
        assertEquals("考勤项目名称", input.getString("label"));
    }

    @Test
    public void nameFiltersTheListAndSelectedIdsReturnThoseItems() throws Exception {
        // Two items are created, but only the one whose name contains the filter text should come
        // back, matched by its returned id.
        String wanted = item("浏览框年假");
        item("浏览框调休");
        List<Map<String, String>> list = (List<Map<String, String>>) browser().getBrowserData(params("kqxmName", "年假")).get(BrowserConstant.BROWSER_RESULT_DATA);
        assertEquals(1, list.size());
        assertEquals(wanted, list.get(0).get("id"));

        // Ids 1 and 3 are preset system items (absence and workday); they are expected in the
        // order given.
        List<Map<String, Object>> selected = (List<Map<String, Object>>) browser()
                .getMultBrowserDestData(params(BrowserConstant.BROWSER_MULT_DEST_SELECTIDS, "1,3")).get(BrowserConstant.BROWSER_RESULT_DATA);
        assertEquals(2, selected.size());
        assertEquals("缺勤", selected.get(0).get("kqxmName"));
        assertEquals("工作日", selected.get(1).get("kqxmName"));
        assertTrue(browser().getMultBrowserDestData(params(BrowserConstant.BROWSER_MULT_DEST_SELECTIDS, "")).isEmpty());
    }

    @Test
    public void listenerAddsNoMenuControlWithoutALicence() throws Exception {
        // onLoaded is called with null, and with no licence set up the menucontrollist table must
        // stay empty.
        new InitListener().onLoaded(null);
        assertEquals("0", rows("select count(1) as count from menucontrollist").get(0).get("count"));
    }
}
