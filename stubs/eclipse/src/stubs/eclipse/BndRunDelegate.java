// Stand-in for the Bndtools run launch delegate: a Java launch whose project launcher collects
// run VM arguments (addRunVM) that reach the launched JVM.
package stubs.eclipse;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.jdt.launching.JavaLaunchDelegate;

public class BndRunDelegate extends JavaLaunchDelegate {
    private ProjectLauncher launcher = new ProjectLauncher();

    protected ProjectLauncher getProjectLauncher() {
        return launcher;
    }

    /** The collected run VM arguments go before the configuration's own. */
    @Override
    public String getVMArguments(ILaunchConfiguration configuration) throws CoreException {
        String runVM = DebugPlugin.renderArguments(launcher.runVM.toArray(new String[0]), null);
        return (runVM + " " + super.getVMArguments(configuration)).trim();
    }

    /** The run VM arguments serve one launch. */
    @Override
    public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor)
            throws CoreException {
        try {
            super.launch(configuration, mode, launch, monitor);
        } finally {
            launcher = new ProjectLauncher();
        }
    }

    public static class ProjectLauncher {
        private final List<String> runVM = new ArrayList<String>();

        public void addRunVM(String argument) {
            runVM.add(argument);
        }
    }
}
