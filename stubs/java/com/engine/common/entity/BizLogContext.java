// Stand-in for e-cology's com.engine.common.entity.BizLogContext: a command's business-log entry (holds nothing here).
package com.engine.common.entity;

public class BizLogContext {
}
