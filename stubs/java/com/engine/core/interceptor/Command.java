// Stand-in for e-cology's com.engine.core.interceptor.Command: a unit of work run by CommandExecutor.
package com.engine.core.interceptor;

public interface Command<T> {
    T execute(CommandContext commandContext);
}
