// Stand-in for e-cology's com.engine.core.interceptor.CommandContext: the context a command runs in (holds nothing here).
package com.engine.core.interceptor;

public class CommandContext {
}
