/*
 * When Jersey finishes loading the resource model, the listener makes sure a "left" menu-control
 * row exists for menu 100217. It does this only if the jclAttendance property
 * defaultCloseNonStandard171 is exactly "true" and the license id is not blank. The license id,
 * cut to its last seven characters and parsed as an int, is passed with the menu number to
 * FunctionUpgradeUtil.getMenuId to produce the stored menuid. hasMenuInfo runs first, so repeated
 * loads insert the row only when none exists yet.
 */
package com.api.attendance.listener;

import com.sun.jersey.api.model.AbstractResourceModelContext;
import com.sun.jersey.api.model.AbstractResourceModelListener;
import com.weaver.upgrade.FunctionUpgradeUtil;

import javax.ws.rs.ext.Provider;

import org.apache.commons.lang3.StringUtils;

import weaver.conn.RecordSet;
import weaver.general.BaseBean;
import weaver.system.License;

@Provider
public class InitListener implements AbstractResourceModelListener {

    @Override
    public void onLoaded(AbstractResourceModelContext abstractResourceModelContext) {

        int menuid = 100217;
        BaseBean bb = new BaseBean();

        // 取授权编号的后7位
        String cId = new License().getCId();
        // For example, "ABC12345678" becomes "2345678", and an id of seven characters or fewer is
        // kept whole.
        if(cId.length() > 7) {
            cId = cId.substring(cId.length() - 7);
        }
        String  defaultCloseNonStandard = bb.getPropValue("jclAttendance","defaultCloseNonStandard171");
        if(StringUtils.isNotBlank(cId) && "true".equals(defaultCloseNonStandard)){
            // parseInt throws NumberFormatException if the kept characters are not all digits, and
            // the listener has no catch for it.
            int cid = Integer.parseInt(cId);
            if (!hasMenuInfo(cid, "left", menuid)) {
                // 不存在菜单控制，则添加菜单控制
                bb.writeLog("171星河考勤 添加默认菜单控制");
                insertMenuInfo(cid, "left", menuid);
            }
        }
    }

    private void insertMenuInfo(int cid,String type , int id ) {
        RecordSet rs = new RecordSet();
        BaseBean bb = new BaseBean();
        // getMenuId is called once for this log line and again inside the statement, both times
        // with the same arguments.
        bb.writeLog("FunctionUpgradeUtil.getMenuId(cid,id):"+FunctionUpgradeUtil.getMenuId(cid,id));
        // The isopen value comes from getMenuStatus with the raw menu number, -1 and the license
        // number.
        String sql = "INSERT  INTO  menucontrollist  (type,menuid,isopen)  VALUES('" + type + "','" +FunctionUpgradeUtil.getMenuId(cid,id) + "','" +FunctionUpgradeUtil.getMenuStatus(id,-1,cid) + "')";
        rs.execute(sql);
    }

    private boolean hasMenuInfo(int cid , String type , int id) {
        RecordSet rs = new RecordSet();
        String sql = "select count(1) as count from menucontrollist where type = ? and menuid = ?";
        rs.executeQuery(sql,type,FunctionUpgradeUtil.getMenuId(cid,id));
        // Only a count above zero counts as present. A missing result row gives false, which leads
        // to an insert.
        if(rs.next()){
            int count = rs.getInt("count");
            if(count > 0){
                return true;
            }
        }
        return false;
    }
}
