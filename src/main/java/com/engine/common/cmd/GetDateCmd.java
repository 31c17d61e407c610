/*
 * Returns calendar rows (year, date, lunar date, date type, weekday and calendar) for the years nd
 * through endNd, under the key data. When glpb is set, the rows come from the calendar that the
 * uf_jcl_kq_glpb row with that id names in qyrl. When glpb is empty, they come from calendars
 * flagged as default (mrrl = 1).
 */
package com.engine.common.cmd;

import com.engine.common.biz.AbstractCommonCommand;
import com.engine.common.entity.BizLogContext;
import com.engine.common.util.DbTools;
import com.engine.core.interceptor.CommandContext;
import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import weaver.general.Util;

/**
 * 取 nd 到 endNd（缺省同 nd）各年的日历信息：按排班规则 glpb 关联的企业日历，glpb 为空取默认日历
 */
public class GetDateCmd extends AbstractCommonCommand<Map<String, Object>> {

    public GetDateCmd(Map<String, Object> params) {
        this.params = params;
    }

    @Override
    public BizLogContext getLogContext() {
        return null;
    }

    @Override
    public Map<String, Object> execute(CommandContext commandContext) {
        //取日历信息
        String nd = Util.null2String(params.get("nd"));
        // A blank endNd limits the range to the single year nd; both ends of the year range are
        // inclusive.
        String endNd = Util.null2String(params.get("endNd")).equals("") ? nd : Util.null2String(params.get("endNd"));
        String glpb = Util.null2String(params.get("glpb"));
        String sql = "select nd,rq,nlrq,rqlx,xq,rlmc from uf_jcl_kq_rlxx a " +
                "left join uf_jcl_kq_glpb  b on a.rlmc=b.qyrl " +
                "where b.id=? and a.nd>=? and a.nd<=? ";
        List<Map<String, Object>> dataList = null;
        // The glpb query binds three parameters and the default-calendar query binds two, so each
        // branch passes its own argument list.
        if ("".equals(glpb)) {
            sql = "select a.nd,a.rq,a.nlrq,a.rqlx,a.xq,a.rlmc from uf_jcl_kq_rlxx a left join uf_jcl_kq_rlmc b on a.rlmc=b.id where a.nd>=? and a.nd<=? and b.mrrl=1";
            dataList = DbTools.getSqlToList(sql, nd, endNd);
        } else {
            dataList = DbTools.getSqlToList(sql, glpb, nd, endNd);
        }
        Map<String, Object> result = Maps.newHashMap();
        result.put("data", dataList);
        return result;
    }
}
