// Stand-in for e-cology's com.weaver.upgrade.FunctionUpgradeUtil: a licensed customer's menu id and
// the menu's default status. Only reached with a licence, which weaver.system.License never gives.
package com.weaver.upgrade;

public class FunctionUpgradeUtil {

    /** 客户的菜单 id：替身中即菜单 id 本身 */
    public static String getMenuId(int cid, int menuId) {
        return String.valueOf(menuId);
    }

    /** 菜单默认状态：非标功能默认关闭，为 "0" */
    public static String getMenuStatus(int menuId, int flag, int cid) {
        return "0";
    }
}
