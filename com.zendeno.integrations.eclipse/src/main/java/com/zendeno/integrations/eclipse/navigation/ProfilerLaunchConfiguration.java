/*
 * Wraps one Eclipse launch for profiling: it gathers the launch's Java projects, source folders,
 * classpath entries and Java home, then turns them into a profiling command and into extra VM
 * arguments for a copied configuration. The constructor fixes the port, allocating one when 0 is
 * passed. For JDT launches it also fills sourceFolders and classpathFiles, and reading the
 * classpath replaces javaHome with the launch's VM location. createCommand must run before
 * withProfilerOptions or copyConfiguration, because it sets jvmPath, from which the VM options are
 * formatted. terminate stops the session and then each terminable process of the wrapped launch.
 */
package com.zendeno.integrations.eclipse.navigation;

import com.zendeno.integrations.commands.AbstractProfilingCommand;
import com.zendeno.integrations.util.ClassFileLines;
import com.zendeno.integrations.util.JvmArgumentBuilder;
import com.zendeno.integrations.util.PathJoiner;
import com.zendeno.integrations.util.PortAllocator;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IPath;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfiguration;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.debug.core.model.ILaunchConfigurationDelegate;
import org.eclipse.debug.core.model.IProcess;
import org.eclipse.debug.core.sourcelookup.ISourceContainer;
import org.eclipse.debug.core.sourcelookup.ISourceLookupDirector;
import org.eclipse.debug.core.sourcelookup.ISourcePathComputer;
import org.eclipse.debug.core.sourcelookup.containers.DefaultSourceContainer;
import org.eclipse.debug.core.sourcelookup.containers.FolderSourceContainer;
import org.eclipse.jdt.core.IJavaModel;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.internal.launching.JavaSourceLookupDirector;
import org.eclipse.jdt.launching.AbstractJavaLaunchConfigurationDelegate;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.IVMInstall;
import org.eclipse.jdt.launching.IVMInstallType;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jdt.launching.LibraryLocation;
import org.eclipse.jdt.launching.sourcelookup.containers.JavaProjectSourceContainer;
import org.eclipse.pde.launching.AbstractPDELaunchConfiguration;

public class ProfilerLaunchConfiguration extends AbstractProfilerLaunch {
    /**
     * Launch attribute holding a VM install name, read only for PDE launches.
     */
    private static final String VM_INSTALL_ATTR = "vminstall";

    private ILaunchConfiguration configuration;
    private ILaunch launch;
    private int port;
    /**
     * Both stay null unless the delegate is a JDT delegate that resolves a Java project, and
     * either may be null after a lookup failure.
     */
    private File[] sourceFolders;
    private File[] classpathFiles;
    private String javaHome;
    private String jvmPath = null;   // Set in createCommand()
    private boolean detached;

    ProfilerLaunchConfiguration(
        ILaunchConfigurationDelegate delegate, ILaunchConfiguration launchConfig,
        ILaunch launch, IProject[] projects, int port, boolean detached, String javaHome
    ) throws CoreException {
        this.configuration = launchConfig;
        this.launch = launch;
        this.port = port;
        this.detached = detached;
        this.javaHome = javaHome; // Initial, may be updated below

        // Port 0 means none was chosen, so one is allocated here.
        if (this.port == 0) {
            this.port = PortAllocator.allocate();
        }

        List<IJavaProject> javaProjects = new ArrayList<IJavaProject>();
        // Projects are resolved by name through the workspace Java model, and null entries are
        // skipped.
        if (projects != null) {
            IJavaModel model = JavaCore.create(ResourcesPlugin.getWorkspace().getRoot());
            for (IProject project : projects) {
                if (project == null) continue;
                IJavaProject javaProject = model.getJavaProject(project.getName());
                if (javaProject != null) {
                    javaProjects.add(javaProject);
                }
            }
        }

        if (delegate instanceof AbstractJavaLaunchConfigurationDelegate) {
            AbstractJavaLaunchConfigurationDelegate javaDelegate = (AbstractJavaLaunchConfigurationDelegate) delegate;
            IJavaProject javaProject = javaDelegate.getJavaProject(launchConfig);
            if (javaProject != null) {
                // A JDT launch's own project replaces the list built above, so the opener gets
                // only that project.
                javaProjects.clear();
                javaProjects.add(javaProject);
                this.sourceFolders = sourcePaths();
                this.classpathFiles = classpathFiles(javaDelegate);
            }
        } else if (delegate instanceof AbstractPDELaunchConfiguration) {
            // For PDE launches an explicitly passed javaHome is kept; otherwise the VM install
            // location is used when one can be found.
            if (javaHome == null) {
                IVMInstall vmInstall = findVmInstall(launchConfig);
                if (vmInstall != null) {
                    File installLocation = vmInstall.getInstallLocation();
                    if (installLocation != null) {
                        this.javaHome = installLocation.getAbsolutePath();
                    }
                }
            }
        }
        setProjects(new JavaElementOpener(javaProjects.toArray(new IJavaProject[0])));
    }

    private static IVMInstall findVmInstall(ILaunchConfiguration launchConfig) throws CoreException {
        String vmInstallName = launchConfig.getAttribute(VM_INSTALL_ATTR, (String)null);
        if (vmInstallName != null) {
            // The first install with a matching name across all install types wins. With no
            // attribute or no match, JavaRuntime resolves the VM from the configuration.
            for (IVMInstallType vmInstallType : JavaRuntime.getVMInstallTypes()) {
                for (IVMInstall vmInstall : vmInstallType.getVMInstalls()) {
                    if (vmInstallName.equals(vmInstall.getName())) {
                        return vmInstall;
                    }
                }
            }
        }
        return JavaRuntime.computeVMInstall(launchConfig);
    }

    @Override
    protected AbstractProfilingCommand createCommand(boolean newWindow) {
        // Stores the JVM path for buildOptions. The configuration name is passed twice, and the
        // port fixed in the constructor is handed to the command.
        jvmPath = JvmArgumentBuilder.build(resolveJavaHome(), true);
        return ClassFileLines.create(
            newWindow, configuration.getName(), PathJoiner.join(sourceFolders), PathJoiner.join(classpathFiles),
            configuration.getName(), null, port, false, detached
        );
    }

    @Override
    public void terminate() {
        super.terminate();
        // Each terminable process belonging to this launch is stopped; a failure is printed and
        // the loop goes on with the rest.
        for (IProcess p : DebugPlugin.getDefault().getLaunchManager().getProcesses()) {
            if (p.getLaunch() == launch && p.canTerminate()) {
                try {
                    p.terminate();
                }
                catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private String resolveJavaHome() {
        // Falls back to the Java home of the JVM running Eclipse.
        if (this.javaHome != null) return this.javaHome;
        return System.getProperty("java.home");
    }

    /*
     * Returns a working copy of the configuration with the profiler options
     * prepended to its VM arguments.
     */
	public ILaunchConfiguration copyConfiguration(ILaunchConfiguration original) throws CoreException {
		// The original configuration is left unchanged; only the copy gets the new VM arguments.
		ILaunchConfigurationWorkingCopy configCopy = original.copy("working copy");
        applyVmArguments(original, configCopy);
        return configCopy;
	}

    private void applyVmArguments(ILaunchConfiguration original, ILaunchConfigurationWorkingCopy wc) throws CoreException {
        // A configuration without VM arguments yields the empty string, so the result is the
        // profiler options alone.
        String args = original.getAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, "");
        args = withProfilerOptions(args);
        wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, args);
    }

    public String withProfilerOptions(String args) {
        return joinArgs(args, buildOptions());
    }

    static String joinArgs(String args, String opts) {
        // Profiler options come first, and a space is added only when there are user arguments.
        // Options "A" with args "-Xmx1g" give "A -Xmx1g"; with args "" they give "A".
        if (!args.isEmpty()) {
            args = " " + args;
        }
        return opts + args;
    }

    private String buildOptions() {
        // jvmPath is null until createCommand has run.
        return JvmArgumentBuilder.format(jvmPath, port);
    }

    private File[] sourcePaths() {
        try {
            ArrayList<File> result = new ArrayList<File>();
            ISourceLookupDirector sourceLookupDirector;
            try {
                // A failure while setting up the source lookup gives an empty array, while a
                // CoreException while collecting containers gives null.
                sourceLookupDirector = new JavaSourceLookupDirector();
                ISourcePathComputer sourcePathComputer = DebugPlugin.getDefault().getLaunchManager().getSourcePathComputer(
                        "org.eclipse.jdt.launching.sourceLookup.javaSourcePathComputer"
                );
                sourceLookupDirector.setSourcePathComputer(sourcePathComputer);
                // initializeDefaults asks the Java source path computer for this configuration's
                // containers.
                sourceLookupDirector.initializeDefaults(configuration);
            }
            catch (Exception e) {
                return new File[0];
            }
            collectSourceFolders(sourceLookupDirector.getSourceContainers(), result);
            return result.toArray(new File[0]);
        }
        catch (CoreException e) {
            return null;
        }
    }

    private void collectSourceFolders(ISourceContainer[] containers, ArrayList<File> result) throws CoreException {
        for (ISourceContainer container : containers) {
            // Project and default containers are composites, so their children are searched
            // recursively. Containers of other types add nothing.
            if (container instanceof JavaProjectSourceContainer || container instanceof DefaultSourceContainer) {
                collectSourceFolders(container.getSourceContainers(), result);
            }
            if (container instanceof FolderSourceContainer) {
                IContainer folder = ((FolderSourceContainer) container).getContainer();
                // A folder without a local file system location is skipped.
                IPath base = folder == null ? null : folder.getLocation();
                if (base != null) {
                    String path = base.toOSString();
                    if (path != null) {
                        result.add(new File(path));
                    }
                }
            }
        }
    }

    private File[] classpathFiles(AbstractJavaLaunchConfigurationDelegate javaDelegate) {
        try {
            String[][] classpathAndModulepath = javaDelegate.getClasspathAndModulepath(configuration);
            // A null VM install throws here, and the catch turns it into null like any other
            // failure.
            IVMInstall vmInstall = javaDelegate.getVMInstall(configuration);
            File installLoc = vmInstall.getInstallLocation();
            if (installLoc != null) {
                // Side effect: the javaHome passed to the constructor is replaced by the launch's
                // VM location.
                this.javaHome = installLoc.getAbsolutePath();
            }
            // The VM type's default library locations are appended after the classpath and module
            // path entries.
            LibraryLocation[] libraryLocations = vmInstall.getVMInstallType().getDefaultLibraryLocations(installLoc);
            LibraryLocation[] extra = libraryLocations != null ? libraryLocations : new LibraryLocation[0];
            return toFiles(classpathAndModulepath, extra);
        }
        catch (Exception e) {
            return null;
        }
    }

    static File[] toFiles(String[][] cp, LibraryLocation[] extra) {
        // Counts all entries first so the array is sized exactly. Classpath {a.jar, b.jar}, module
        // path {m.jar} and one library give 4 files, in that order.
        int numFiles = 0;
        for (String[] files : cp) {
            numFiles += files.length;
        }
        numFiles += extra.length;
        File[] result = new File[numFiles];
        int current = 0;
        for (String[] files : cp) {
            for (String file : files) {
                result[current++] = new File(file);
            }
        }
        for (LibraryLocation libraryLocation : extra) {
            result[current++] = new File(libraryLocation.getSystemLibraryPath().toOSString());
        }
        return result;
    }
}
