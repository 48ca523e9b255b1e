// Stand-in for WTP's server tools (jst.server.core), which no registry serves: the base class of
// the profilers that the extension point org.eclipse.jst.server.core.serverProfiler registers.
package org.eclipse.jst.server.core;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.VMRunnerConfiguration;

public abstract class ServerProfilerDelegate {
    /** Changes the server JVM's configuration before it is started. */
    public abstract void process(ILaunch launch, IVMInstall vmInstall, VMRunnerConfiguration runConfig,
        IProgressMonitor monitor) throws CoreException;
}
