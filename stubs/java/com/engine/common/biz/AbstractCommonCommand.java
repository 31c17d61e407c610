// Stand-in for e-cology's com.engine.common.biz.AbstractCommonCommand: base of commands, holds their params.
package com.engine.common.biz;

import java.util.Map;

import com.engine.common.entity.BizLogContext;
import com.engine.core.interceptor.Command;

public abstract class AbstractCommonCommand<T> implements Command<T> {

    protected Map<String, Object> params;

    public abstract BizLogContext getLogContext();
}
