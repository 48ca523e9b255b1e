package com.zendeno.integrations.eclipse.navigation;

import com.zendeno.integrations.eclipse.EclipsePlugin;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate;

/**
 * Creates the profiling sessions and knows which of them are connected to ZendeNo.
 */
public class SessionManager {
    private final EclipsePlugin plugin;
    private final List<AbstractProfilerLaunch> connected = new CopyOnWriteArrayList<AbstractProfilerLaunch>();

    public SessionManager(EclipsePlugin plugin) {
        this.plugin = plugin;
    }

    /** A session for a Java or test launch; its projects come from the launch delegate. */
    public ProfilerLaunchConfiguration createSession(ILaunchConfigurationDelegate delegate,
            ILaunchConfiguration configuration, ILaunch launch, boolean detached) throws CoreException {
        return new ProfilerLaunchConfiguration(delegate, configuration, launch, null, 0, detached, null);
    }

    /** A session for a PDE launch of the given projects. */
    public ProfilerLaunchConfiguration createSession(ILaunchConfigurationDelegate delegate,
            ILaunchConfiguration configuration, ILaunch launch, IProject[] projects) throws CoreException {
        return createSession(delegate, configuration, launch, projects, null);
    }

    /** A session whose JVM is the one at javaHome (null: found from the configuration). */
    public ProfilerLaunchConfiguration createSession(ILaunchConfigurationDelegate delegate,
            ILaunchConfiguration configuration, ILaunch launch, IProject[] projects, String javaHome)
            throws CoreException {
        return new ProfilerLaunchConfiguration(delegate, configuration, launch, projects, 0, false, javaHome);
    }

    public ServerSession createServerSession() {
        return new ServerSession();
    }

    public boolean isConnected() {
        return !connected.isEmpty();
    }

    boolean isNewWindow() {
        return plugin.getPreferenceStore().getBoolean(EclipsePlugin.PROPERTY_NEW_WINDOW);
    }

    void add(AbstractProfilerLaunch session) {
        connected.add(session);
    }

    void remove(AbstractProfilerLaunch session) {
        connected.remove(session);
    }
}
