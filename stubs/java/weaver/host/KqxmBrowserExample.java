// Does the e-cology browser framework's part for KqxmBrowserService: sets its user, calls its three
// methods and prints each answer as JSON. Args: [item name to search] [selected ids, comma separated].
package weaver.host;

import java.util.HashMap;
import java.util.Map;

import com.alibaba.fastjson.JSON;
import com.api.attendance.browser.service.impl.KqxmBrowserService;
import com.api.browser.util.BrowserConstant;

import weaver.hrm.User;

public class KqxmBrowserExample {

    public static void main(String[] args) throws Exception {
        EcologyHost.initDatabase();
        User user = new User();
        user.setLanguage(7);
        KqxmBrowserService service = new KqxmBrowserService();
        service.setUser(user);

        System.out.println(JSON.toJSONString(service.getBrowserConditionInfo(new HashMap<String, Object>())));

        Map<String, Object> dataParams = new HashMap<String, Object>();
        if (args.length > 0) {
            dataParams.put("kqxmName", args[0]);
        }
        System.out.println(JSON.toJSONString(service.getBrowserData(dataParams)));

        Map<String, Object> destParams = new HashMap<String, Object>();
        if (args.length > 1) {
            destParams.put(BrowserConstant.BROWSER_MULT_DEST_SELECTIDS, args[1]);
        }
        System.out.println(JSON.toJSONString(service.getMultBrowserDestData(destParams)));
    }
}
