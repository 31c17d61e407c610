/*
 * Backs a browse dialog over the id and mc columns of uf_jcl_kq_kqxm. getBrowserConditionInfo
 * declares one text search field, kqxmName, and getBrowserData reads its value back as a like
 * filter on mc. getBrowserData also appends a caller-supplied sqlWhere only when it matches
 * SAFE_CONDITIONS, then returns the list built from that where clause. getMultBrowserDestData
 * reloads chosen rows by id and returns each mc under the same kqxmName key. All three methods
 * rely on the inherited user for the language.
 */
package com.api.attendance.browser.service.impl;

import com.api.browser.bean.ListHeadBean;
import com.api.browser.bean.SearchConditionItem;
import com.api.browser.bean.SplitTableBean;
import com.api.browser.bean.SplitTableColBean;
import com.api.browser.service.BrowserService;
import com.api.browser.util.BoolAttr;
import com.api.browser.util.BrowserConstant;
import com.api.browser.util.BrowserDataType;
import com.api.browser.util.ConditionFactory;
import com.api.browser.util.ConditionType;
import com.api.browser.util.SplitTableUtil;
import com.api.browser.util.SqlUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import weaver.conn.RecordSet;
import weaver.general.BaseBean;
import weaver.general.Util;
import weaver.systeminfo.SystemEnv;

public class KqxmBrowserService extends BrowserService {

    /**
     * Shared logger, used only to record the request parameters and the built table bean.
     */
    BaseBean bs = new BaseBean();

    /** 请求带来的 sqlWhere 只接受以 and 相连的“列 比较符 值”条件，值为数字、不含引号和反斜杠的文本或其括号列表 */
    private static final String VALUE = "(\\d+(\\.\\d+)?|'[^'\\\\]*')";
    /**
     * One condition is a column name, an operator, then either one value or a parenthesised comma
     * list. The in operator needs whitespace on both sides. Like is not an accepted operator, so
     * "mc like '%a%'" does not match.
     */
    private static final String CONDITION = "\\s*\\w+\\s*(=|<>|!=|>=|<=|>|<|\\sin\\s)\\s*(" + VALUE + "|\\(\\s*" + VALUE + "(\\s*,\\s*" + VALUE + ")*\\s*\\))\\s*";
    /**
     * (?i) makes "AND" and "IN" match in any case, and String.matches must consume the whole
     * string. For example, "status = 1 and id in (2,3)" splits into "status = 1 ", "and" and " id
     * in (2,3)", so it passes.
     */
    private static final String SAFE_CONDITIONS = "(?i)" + CONDITION + "(and" + CONDITION + ")*";

    /**
     * 获取浏览框页面的查询列表数据
     */
    @Override
    public Map<String, Object> getBrowserData(Map<String, Object> params) throws Exception {
        Map<String, Object> apidatas = new HashMap<String, Object>();
        String kqxmName = Util.null2String(params.get("kqxmName"));
        String sqlWhere = Util.null2String(params.get("sqlWhere"));
        String sqlwhere = " where 1=1 ";

        if(!kqxmName.equals("")) {
            sqlwhere += " and mc like '%";
            sqlwhere += Util.fromScreen2(kqxmName,user.getLanguage());
            sqlwhere += "%'";
        }
        // A non-empty sqlWhere that fails the pattern is dropped without an error, so the list
        // comes back unfiltered by it.
        if(!sqlWhere.equals("") && sqlWhere.matches(SAFE_CONDITIONS)) {
            sqlwhere += " and " + sqlWhere;
        }

        sqlwhere = SqlUtils.replaceFirstAnd(sqlwhere);

        String backFields = " id ,mc ";
        String fromSql = " uf_jcl_kq_kqxm ";
        List<SplitTableColBean> cols = new ArrayList<>();
        cols.add(new SplitTableColBean("true","id"));
        // Uses the same label id as the kqxmName search field for the mc column header.
        cols.add( new SplitTableColBean("100%", SystemEnv.getHtmlLabelName(546742, user.getLanguage()), "mc","mc").setIsInputCol(BoolAttr.TRUE).setShowType(1));

        // The list is read from uf_jcl_kq_kqxm with the accumulated where clause, ordered by id
        // ascending.
        SplitTableBean tableBean = new SplitTableBean(backFields,fromSql,sqlwhere,"id","id", "asc", cols);
        bs.writeLog("KqxmBrowserService params : " + params + ", tableBean : " + tableBean);
        apidatas.putAll(SplitTableUtil.makeListDataResult(tableBean));

        return apidatas;
    }

    /**
     * 获取浏览框页面的查询条件
     */
    @Override
    public Map<String, Object> getBrowserConditionInfo(Map<String, Object> params) throws Exception {
        Map<String, Object> apidatas = new HashMap<String, Object>();
        List<SearchConditionItem> conditions = new ArrayList<SearchConditionItem>();
        apidatas.put(BrowserConstant.BROWSER_RESULT_CONDITIONS,conditions);
        ConditionFactory conditionFactory = new ConditionFactory(user);

        conditions.add(conditionFactory.createCondition(ConditionType.INPUT, 546742,"kqxmName", true));
        return apidatas;
    }

    /**
     * 获取已选值集合
     */
    @Override
    public Map<String, Object> getMultBrowserDestData(Map<String, Object> params) throws Exception {
        Map<String, Object> apidatas = new HashMap<String, Object>();

        List<Map<String, Object>> datas = new ArrayList<Map<String, Object>>();
        String selectids = Util.null2String(params.get(BrowserConstant.BROWSER_MULT_DEST_SELECTIDS));

        if(user != null && !"".equals(selectids)) {
            RecordSet recordSet = new RecordSet();
            // 已选id以参数绑定，每个id一个占位符
            String[] ids = selectids.split(",");
            // Trimming lets "3, 5" bind as "3" and "5". An empty entry such as the middle one in
            // "3,,5" still gets its own placeholder and binds an empty string.
            for (int i = 0; i < ids.length; i++) {
                ids[i] = ids[i].trim();
            }
            // Builds one placeholder per id, so two ids give "in (?,?)". Duplicate ids bind twice
            // but match the same row only once.
            String placeholders = String.join(",", Collections.nCopies(ids.length, "?"));
            String tempSql = " select id,mc from uf_jcl_kq_kqxm where 1=1 and id in (" + placeholders + ") ";
            recordSet.executeQuery(tempSql, (Object[]) ids);
            while(recordSet.next()) {
                Map<String, Object> item = new HashMap<String, Object>();
                item.put("id", recordSet.getString("id"));
                // A null mc becomes an empty string, and the key matches the search field name.
                item.put("kqxmName", Util.null2String(recordSet.getString("mc")));
                datas.add(item);
            }

            List<ListHeadBean> tableHeadColumns = new ArrayList<>();
            tableHeadColumns.add(new ListHeadBean("id", BoolAttr.TRUE));
            tableHeadColumns.add(new ListHeadBean("kqxmName", "", 1, BoolAttr.TRUE));

            apidatas.put(BrowserConstant.BROWSER_RESULT_COLUMN, tableHeadColumns);
            apidatas.put(BrowserConstant.BROWSER_RESULT_DATA, datas);
            apidatas.put(BrowserConstant.BROWSER_RESULT_TYPE, BrowserDataType.LIST_ALL_DATA.getTypeid());
        }

        return apidatas;
    }

}
