package com.zendeno.integrations.eclipse.navigation;

import com.zendeno.integrations.commands.AbstractProfilingCommand;
import com.zendeno.integrations.util.ClassFileLines;
import com.zendeno.integrations.util.PortAllocator;

import org.eclipse.jdt.core.IJavaProject;

/**
 * A session for a server that WTP starts: there is no launch configuration, so ZendeNo gets no
 * paths and classes are looked up in the whole workspace.
 */
public class ServerSession extends AbstractProfilerLaunch {
    private static final String TITLE = "Server";

    private final int port = PortAllocator.allocate();

    ServerSession() {
        setProjects(new JavaElementOpener(new IJavaProject[0]));
    }

    @Override
    protected AbstractProfilingCommand createCommand(boolean newWindow) {
        return ClassFileLines.create(newWindow, TITLE, "", "", TITLE, null, port, false, false);
    }

    /** The port that the server's agent and ZendeNo share. */
    public int getAgentSettings() {
        return port;
    }
}
