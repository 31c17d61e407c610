// Stand-in for e-cology's com.api.browser.bean.SearchConditionItem: one search field of a browser.
package com.api.browser.bean;

import com.api.browser.util.ConditionType;

public class SearchConditionItem {

    private final ConditionType conditionType;
    private final String key;
    private final String label;
    private final boolean quickSearch;

    public SearchConditionItem(ConditionType conditionType, String key, String label, boolean quickSearch) {
        this.conditionType = conditionType;
        this.key = key;
        this.label = label;
        this.quickSearch = quickSearch;
    }

    public ConditionType getConditionType() { return conditionType; }
    public String getKey() { return key; }
    public String getLabel() { return label; }
    public boolean isQuickSearch() { return quickSearch; }
}
