// Stand-in for e-cology's com.engine.core.interceptor.CommandExecutor: runs a command and returns its result.
package com.engine.core.interceptor;

public class CommandExecutor {

    public <T> T execute(Command<T> command) {
        return command.execute(new CommandContext());
    }
}
