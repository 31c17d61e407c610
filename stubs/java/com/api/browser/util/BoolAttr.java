// Stand-in for e-cology's com.api.browser.util.BoolAttr: a boolean attribute of browser beans.
package com.api.browser.util;

public enum BoolAttr {
    TRUE, FALSE
}
