/*
 * Wraps the TestNG launch. Each launch creates a profiling session with true as the last argument
 * and returns if the session declines. Otherwise the superclass launches the session's copy of the
 * configuration, always in run mode.
 */
package com.zendeno.integrations.eclipse.delegates;

import com.zendeno.integrations.eclipse.EclipsePlugin;
import com.zendeno.integrations.eclipse.navigation.ProfilerLaunchConfiguration;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.testng.eclipse.launch.TestNGLaunchConfigurationDelegate;

public class TestngDelegate extends TestNGLaunchConfigurationDelegate {
  /**
   * Overwritten by each launch, so it holds only the latest session.
   */
  private ProfilerLaunchConfiguration session;

  public TestngDelegate() {
  }

  @Override
  public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor)
      throws CoreException {
    session = EclipsePlugin.getSessionManager().createSession(this, configuration, launch, true);
    if (!session.shouldLaunch()) {
      return;
    }
    super.launch(session.copyConfiguration(configuration), "run", launch, monitor);
  }
}
