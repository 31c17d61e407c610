// Stand-in for e-cology's com.engine.core.impl.Service: base of services, holds the command executor.
package com.engine.core.impl;

import com.engine.core.interceptor.CommandExecutor;

public class Service {

    protected CommandExecutor commandExecutor = new CommandExecutor();
}
