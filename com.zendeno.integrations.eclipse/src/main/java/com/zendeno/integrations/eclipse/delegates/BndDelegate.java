/*
 * Routes a launch through the launch delegate that the configuration's type registers for its
 * modes plus run mode, and creates a profiling session before that delegate runs. launch finds
 * that delegate, unwraps it if it is a Java dynamic proxy, reads the selected VM install location
 * from the unwrapped object, and asks the session manager for a session for the configuration's
 * workspace project. If the session allows the launch, the agent argument is added through the
 * delegate's project launcher by reflection, and then the delegate launches in run mode. The four
 * check methods forward to the same delegate, also in run mode.
 */
package com.zendeno.integrations.eclipse.delegates;

import com.zendeno.integrations.eclipse.EclipsePlugin;
import com.zendeno.integrations.eclipse.navigation.ProfilerLaunchConfiguration;

import java.io.File;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashSet;
import java.util.Set;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationType;
import org.eclipse.debug.core.ILaunchDelegate;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate2;
import org.eclipse.jdt.launching.AbstractJavaLaunchConfigurationDelegate;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMInstall;

/**
 * Holds no state, so every forwarded call looks the delegate up again through findLaunchDelegate.
 */
public class BndDelegate implements ILaunchConfigurationDelegate2 {
  @Override
  public void launch(ILaunchConfiguration configuration, String mode, ILaunch launch, IProgressMonitor monitor)
      throws CoreException {
    ILaunchConfigurationDelegate delegate = findLaunchDelegate(configuration);
    // The found delegate is kept for launch itself, while the unwrapped object is the one queried
    // by reflection for the VM and the project launcher.
    Object requiredDelegate = unwrapProxy(delegate);
    ProfilerLaunchConfiguration session = EclipsePlugin.getSessionManager().createSession(
        this, configuration, launch, getProjects(configuration), getVmInstallPath(requiredDelegate, configuration));
    // When the session declines, nothing is added to the delegate and no launch happens.
    if (!session.shouldLaunch()) {
      return;
    }

    // Registered on the launcher before delegate.launch so that the argument is already in place
    // when the launch runs.
    addRunVm(requiredDelegate, session.withProfilerOptions(""));
    // The requested mode is ignored: the wrapped delegate is always driven in run mode.
    delegate.launch(configuration, "run", launch, monitor);
  }

  @Override
  public ILaunch getLaunch(ILaunchConfiguration configuration, String mode) throws CoreException {
    return getDelegateWithChecks(configuration).getLaunch(configuration, "run");
  }

  @Override
  public boolean buildForLaunch(ILaunchConfiguration configuration, String mode, IProgressMonitor monitor)
      throws CoreException {
    return getDelegateWithChecks(configuration).buildForLaunch(configuration, "run", monitor);
  }

  @Override
  public boolean finalLaunchCheck(ILaunchConfiguration configuration, String mode, IProgressMonitor monitor)
      throws CoreException {
    return getDelegateWithChecks(configuration).finalLaunchCheck(configuration, "run", monitor);
  }

  @Override
  public boolean preLaunchCheck(ILaunchConfiguration configuration, String mode, IProgressMonitor monitor)
      throws CoreException {
    return getDelegateWithChecks(configuration).preLaunchCheck(configuration, "run", monitor);
  }

  /**
   * The check methods need ILaunchConfigurationDelegate2, so a delegate that only implements the
   * basic interface makes every check fail with a CoreException instead of being skipped.
   */
  private static ILaunchConfigurationDelegate2 getDelegateWithChecks(ILaunchConfiguration configuration)
      throws CoreException {
    ILaunchConfigurationDelegate delegate = findLaunchDelegate(configuration);
    if (delegate instanceof ILaunchConfigurationDelegate2) {
      return (ILaunchConfigurationDelegate2) delegate;
    }
    throw new CoreException(new Status(IStatus.ERROR, EclipsePlugin.PLUGIN_ID, 0,
        "The Bnd launch delegate does not support launch checks", null));
  }

  /**
   * Example: a configuration with modes {debug} is looked up with {debug, run}. With exactly one
   * matching delegate, that one is used. With none, the lookup fails. With several, the
   * configuration's preferred delegate is used, then the type's preferred delegate, and if neither
   * is set an exception is thrown.
   */
  private static ILaunchConfigurationDelegate findLaunchDelegate(ILaunchConfiguration configuration)
      throws CoreException {
    // run is added to a new set built from the configuration's modes, so the configuration itself
    // is not changed.
    Set<String> modes = new HashSet<>(configuration.getModes());
    modes.add("run");

    ILaunchConfigurationType type = configuration.getType();
    ILaunchDelegate[] delegates = type.getDelegates(modes);
    if (delegates.length == 1) {
      return delegates[0].getDelegate();
    }
    if (delegates.length == 0) {
      throw launchException("No Bnd run launch delegate is available", null);
    }

    ILaunchDelegate preferredDelegate = configuration.getPreferredDelegate(modes);
    if (preferredDelegate == null) {
      preferredDelegate = type.getPreferredDelegate(modes);
    }
    if (preferredDelegate == null) {
      throw launchException("No preferred Bnd run launch delegate is configured", null);
    }
    return preferredDelegate.getDelegate();
  }

  /**
   * A non-proxy delegate is returned unchanged. For a proxy, the public no-argument
   * getRequiredService method of its invocation handler is called, and its result stands in for
   * the delegate. Any reflective or runtime failure is turned into a CoreException.
   */
  private static Object unwrapProxy(ILaunchConfigurationDelegate delegate)
      throws CoreException {
    try {
      if (!(Proxy.isProxyClass(delegate.getClass()))) {
        return delegate;
      }

      InvocationHandler handler = Proxy.getInvocationHandler(delegate);
      Method getRequiredService = handler.getClass().getMethod("getRequiredService");
      return getRequiredService.invoke(handler);
    } catch (ReflectiveOperationException | RuntimeException e) {
      throw launchException("Could not access the Bnd launch delegate", e);
    }
  }

  /**
   * Requires a JDT Java delegate. A missing VM install and an install without a location both
   * raise the same error, so the returned path is never null.
   */
  private static String getVmInstallPath(Object delegate, ILaunchConfiguration configuration)
      throws CoreException {
    if (!(delegate instanceof AbstractJavaLaunchConfigurationDelegate)) {
      throw launchException("The Bnd launch delegate does not provide a Java VM", null);
    }

    IVMInstall install = ((AbstractJavaLaunchConfigurationDelegate) delegate).getVMInstall(configuration);
    File installLocation = install == null ? null : install.getInstallLocation();
    if (installLocation == null) {
      throw launchException("The Bnd launch delegate did not select a Java VM", null);
    }
    return installLocation.getAbsolutePath();
  }

  /**
   * getProjectLauncher may be non-public or inherited, so it is found with findDeclaredMethod.
   * addRunVM must be a public single-String method on the launcher's class.
   */
  private static void addRunVm(Object delegate, String agentArgument)
      throws CoreException {
    try {
      Method getProjectLauncher = findDeclaredMethod(delegate.getClass(), "getProjectLauncher");
      Object launcher = getProjectLauncher.invoke(delegate);
      String vmArgument = agentArgument;
      // Exactly one pair of surrounding double quotes is removed: a quoted "-x" becomes -x, while
      // a lone quote character (length 1) is left as it is.
      if (vmArgument.length() > 1 && vmArgument.startsWith("\"") && vmArgument.endsWith("\"")) {
        vmArgument = vmArgument.substring(1, vmArgument.length() - 1);
      }

      Method addRunVm = launcher.getClass().getMethod("addRunVM", String.class);
      addRunVm.invoke(launcher, vmArgument);
    } catch (ReflectiveOperationException | RuntimeException e) {
      throw launchException("Could not add the ZendeNo agent to the Bnd launch", e);
    }
  }

  /**
   * Every failure in this class is reported through this helper as an ERROR status under the
   * plugin id with code 0.
   */
  private static CoreException launchException(String message, Throwable cause) {
    return new CoreException(new Status(IStatus.ERROR, EclipsePlugin.PLUGIN_ID, 0, message, cause));
  }

  /**
   * Walks from the given class up through its superclasses and returns the first no-argument
   * declared method with that name, made accessible. The loop ends once getSuperclass returns
   * null, and NoSuchMethodException is then thrown.
   */
  private static Method findDeclaredMethod(Class<?> type, String name)
      throws NoSuchMethodException {
    Class<?> current = type;
    while (current != null) {
      try {
        Method method = current.getDeclaredMethod(name);
        method.setAccessible(true);
        return method;
      } catch (NoSuchMethodException e) {
        current = current.getSuperclass();
      }
    }
    throw new NoSuchMethodException(name);
  }

  /**
   * An empty or missing project name, or a name that has no existing workspace project, gives an
   * empty array. Otherwise the array holds exactly one project.
   */
  private static IProject[] getProjects(ILaunchConfiguration configuration) throws CoreException {
    String projectName = configuration.getAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, "");
    if (projectName.isEmpty()) {
      return new IProject[0];
    }

    IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject(projectName);
    return project.exists() ? new IProject[]{project} : new IProject[0];
  }
}
