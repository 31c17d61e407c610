// Stand-in for e-cology's com.api.browser.util.ConditionFactory: builds search fields, titled in the user's language.
package com.api.browser.util;

import com.api.browser.bean.SearchConditionItem;

import weaver.hrm.User;
import weaver.systeminfo.SystemEnv;

public class ConditionFactory {

    private final User user;

    public ConditionFactory(User user) {
        this.user = user;
    }

    public SearchConditionItem createCondition(ConditionType type, int labelId, String key, boolean isQuickSearch) {
        String label = SystemEnv.getHtmlLabelName(labelId, user.getLanguage());
        return new SearchConditionItem(type, key, label, isQuickSearch);
    }
}
