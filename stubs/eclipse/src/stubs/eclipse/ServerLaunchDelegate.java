// Stand-in for a WTP server launch: runs the configuration's main class, and in profile mode first
// hands its VMRunnerConfiguration to each registered serverProfiler, as WTP does.
package stubs.eclipse;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchManager;
import org.eclipse.jdt.launching.AbstractJavaLaunchConfigurationDelegate;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.VMRunnerConfiguration;
import org.eclipse.jst.server.core.ServerProfilerDelegate;

public class ServerLaunchDelegate extends AbstractJavaLaunchConfigurationDelegate {
    @Override
    public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor)
            throws CoreException {
        IVMInstall vmInstall = verifyVMInstall(configuration);
        VMRunnerConfiguration runConfig = new VMRunnerConfiguration(verifyMainTypeName(configuration),
            getClasspath(configuration));
        runConfig.setVMArguments(DebugPlugin.parseArguments(getVMArguments(configuration)));
        runConfig.setProgramArguments(DebugPlugin.parseArguments(getProgramArguments(configuration)));
        if (ILaunchManager.PROFILE_MODE.equals(mode)) {
            for (IConfigurationElement profiler : Platform.getExtensionRegistry()
                    .getConfigurationElementsFor("org.eclipse.jst.server.core.serverProfiler")) {
                ((ServerProfilerDelegate) profiler.createExecutableExtension("class"))
                    .process(launch, vmInstall, runConfig, monitor);
            }
        }
        vmInstall.getVMRunner(ILaunchManager.RUN_MODE).run(runConfig, launch, monitor);
    }
}
