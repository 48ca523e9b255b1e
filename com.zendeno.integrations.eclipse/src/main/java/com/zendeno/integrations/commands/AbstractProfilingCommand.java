package com.zendeno.integrations.commands;

import com.zendeno.integrations.util.JvmArgumentBuilder;

import java.io.IOException;
import java.lang.ProcessBuilder.Redirect;
import java.util.ArrayList;
import java.util.List;

/**
 * A start of the ZendeNo launcher; subclasses give its arguments.
 */
public abstract class AbstractProfilingCommand {

    protected abstract List<String> arguments();

    /**
     * Starts the registered launcher. Its standard input and output stay open for the session;
     * its errors go to this program's.
     */
    public Process start() throws IOException {
        List<String> command = new ArrayList<String>();
        command.add(JvmArgumentBuilder.launcher());
        command.addAll(arguments());
        return new ProcessBuilder(command).redirectError(Redirect.INHERIT).start();
    }
}
