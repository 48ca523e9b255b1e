/*
 * Wraps the PDE Eclipse application launch. Each launch first collects the projects that PDE would
 * search for problems and creates a profiling session for them. If the session permits, the
 * superclass launches the session's copy of the configuration, always in run mode.
 */
package com.zendeno.integrations.eclipse.delegates;

import com.zendeno.integrations.eclipse.EclipsePlugin;
import com.zendeno.integrations.eclipse.navigation.ProfilerLaunchConfiguration;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.pde.launching.EclipseApplicationLaunchConfiguration;

public class WorkbenchDelegate extends EclipseApplicationLaunchConfiguration {

  /**
   * Replaced on each launch, so it holds only the latest session.
   */
  private ProfilerLaunchConfiguration session;

  public WorkbenchDelegate() {
  }

  @Override
  public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor)
      throws CoreException {
    IProject[] projects = getProjectsForProblemSearch(configuration, "");
    session = EclipsePlugin.getSessionManager().createSession(this, configuration, launch, projects);
    // A declined session stops the launch before the superclass is called.
    if (!session.shouldLaunch()) {
      return;
    }
    super.launch(session.copyConfiguration(configuration), "run", launch, monitor);
  }
}
