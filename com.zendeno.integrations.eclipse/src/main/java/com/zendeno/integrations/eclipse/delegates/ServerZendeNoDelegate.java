/*
 * Adds profiler agent arguments to a server VM before it starts. The hook receives the VM runner
 * configuration and returns without changes when there is no VM install location or the server
 * session declines. Otherwise it appends the arguments built from the VM path and the session's
 * agent settings after the existing VM arguments.
 */
package com.zendeno.integrations.eclipse.delegates;

import com.zendeno.integrations.eclipse.EclipsePlugin;
import com.zendeno.integrations.eclipse.navigation.ServerSession;
import com.zendeno.integrations.util.JvmArgumentBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.VMRunnerConfiguration;
import org.eclipse.jst.server.core.ServerProfilerDelegate;

public class ServerZendeNoDelegate extends ServerProfilerDelegate {

  @Override
  public void process(ILaunch launch, IVMInstall vmInstall, VMRunnerConfiguration runConfig, IProgressMonitor monitor)
      throws CoreException {
    // The builder needs the install location's absolute path, so without a location the run
    // configuration stays untouched.
    if (vmInstall == null || vmInstall.getInstallLocation() == null) {
      return;
    }

    ServerSession serverSession = EclipsePlugin.getSessionManager().createServerSession();
    if (!serverSession.shouldLaunch()) {
      return;
    }

    // Existing arguments come first and the agent arguments follow them. A null argument array is
    // treated as empty.
    List<String> vmArgs = new ArrayList<>();
    String[] currentArgs = runConfig.getVMArguments();
    if (currentArgs != null) {
      vmArgs.addAll(Arrays.asList(currentArgs));
    }
    vmArgs.addAll(JvmArgumentBuilder.createVmArguments(
        vmInstall.getInstallLocation().getAbsolutePath(), serverSession.getAgentSettings()));
    // The merged list replaces the run configuration's VM arguments.
    runConfig.setVMArguments(vmArgs.toArray(new String[0]));

    System.out.println(runConfig);
    System.out.println(launch);
  }

}
