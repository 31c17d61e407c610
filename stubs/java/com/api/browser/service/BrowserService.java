// Stand-in for e-cology's com.api.browser.service.BrowserService: base of a browser (picker) service;
// the framework sets the user and calls the three methods.
package com.api.browser.service;

import java.util.HashMap;
import java.util.Map;

import weaver.hrm.User;

public class BrowserService {

    protected User user;

    public void setUser(User user) {
        this.user = user;
    }

    /** 列表数据 */
    public Map<String, Object> getBrowserData(Map<String, Object> params) throws Exception {
        return new HashMap<String, Object>();
    }

    /** 查询条件 */
    public Map<String, Object> getBrowserConditionInfo(Map<String, Object> params) throws Exception {
        return new HashMap<String, Object>();
    }

    /** 已选值 */
    public Map<String, Object> getMultBrowserDestData(Map<String, Object> params) throws Exception {
        return new HashMap<String, Object>();
    }
}
