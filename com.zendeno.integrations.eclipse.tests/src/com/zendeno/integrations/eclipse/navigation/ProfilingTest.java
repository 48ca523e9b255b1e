/*
 * Drives real profiling launches in the running workbench and checks them only through zendeno.log
 * in the directory named by ZENDENO_STUB_DIR. Each check first records the log's length and then
 * reads only the text written after it, so earlier output never matches twice. The @Order values
 * run launches of every supported type first. Source navigation, package and terminate requests
 * come next, then the main window with no session, and last the missing-launcher error. waitFor
 * runs the SWT event loop of Display.getCurrent, so these tests must run on the display thread.
 */
package com.zendeno.integrations.eclipse.navigation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zendeno.integrations.eclipse.EclipsePlugin;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IProjectDescription;
import org.eclipse.core.resources.IncrementalProjectBuilder;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.debug.core.DebugPlugin;
import org.eclipse.debug.core.ILaunch;
import org.eclipse.debug.core.ILaunchConfigurationWorkingCopy;
import org.eclipse.jdt.core.IClasspathEntry;
import org.eclipse.jdt.core.IJavaProject;
import org.eclipse.jdt.core.JavaCore;
import org.eclipse.jdt.launching.IJavaLaunchConfigurationConstants;
import org.eclipse.jdt.launching.JavaRuntime;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.pde.core.target.ITargetDefinition;
import org.eclipse.pde.core.target.ITargetLocation;
import org.eclipse.pde.core.target.ITargetPlatformService;
import org.eclipse.pde.core.target.LoadTargetDefinitionJob;
import org.eclipse.pde.launching.IPDELauncherConstants;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.text.ITextSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.texteditor.ITextEditor;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

/**
 * Profiles launches as a user does and speaks to Eclipse through the ZendeNo stand-in's requests
 * file; its log tells what ZendeNo and the agent saw.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class ProfilingTest {
    /**
     * Path.of throws at class load when the environment variable is unset; the directory holds
     * zendeno.log, read by log, and the requests file, appended by request.
     */
    static final Path STUB_DIR = Path.of(System.getenv("ZENDENO_STUB_DIR"));
    static final String MAIN = "package p;\n"
        + "public class Main {\n"
        + "    Runnable task = new Runnable() {\n"
        + "        public void run() {}\n"
        + "    };\n"
        + "    static String greet(String name, int times) {\n"
        + "        return name.repeat(times);\n"
        + "    }\n"
        + "    public static void main(String[] args) throws Exception {\n"
        + "        Runnable greeting = () ->\n"
        + "            System.out.println(greet(\"hi\", 2));\n"
        + "        greeting.run();\n"
        + "        Thread.sleep(args.length > 0 ? Long.parseLong(args[0]) : 0);\n"
        + "    }\n"
        + "}\n";
    /**
     * A JUnit 5 test class that the JUnit and PDE JUnit launches run; it calls greet so the test
     * code uses Main.
     */
    static final String TEST = "package p;\n"
        + "public class MainTest {\n"
        + "    @org.junit.jupiter.api.Test public void greets() { Main.greet(\"a\", 1); }\n"
        + "}\n";

    /**
     * Creates the workspace project "app" once and returns it as a Java project. A manifest and
     * the PDE plug-in nature let PDE launches accept it. Its classpath is src, the default JRE and
     * the JUnit 5 container, with bin as the output folder.
     */
    static IJavaProject project() throws Exception {
        IProject project = ResourcesPlugin.getWorkspace().getRoot().getProject("app");
        // Later calls find the project and skip all setup, so every test shares the one project
        // built here.
        if (!project.exists()) {
            project.create(null);
            project.open(null);
            project.getFolder("META-INF").create(true, true, null);
            write(project.getFile("META-INF/MANIFEST.MF"),
                "Manifest-Version: 1.0\nBundle-ManifestVersion: 2\nBundle-SymbolicName: app\nBundle-Version: 1.0.0\n");
            IProjectDescription description = project.getDescription();
            description.setNatureIds(new String[] {JavaCore.NATURE_ID, "org.eclipse.pde.PluginNature"});
            project.setDescription(description, null);
            IJavaProject javaProject = JavaCore.create(project);
            javaProject.setRawClasspath(new IClasspathEntry[] {
                JavaCore.newSourceEntry(project.getFullPath().append("src")),
                JavaRuntime.getDefaultJREContainerEntry(),
                JavaCore.newContainerEntry(new org.eclipse.core.runtime.Path("org.eclipse.jdt.junit.JUNIT_CONTAINER/5"))},
                project.getFullPath().append("bin"), null);
            project.getFolder("src").create(true, true, null);
            project.getFolder("src/p").create(true, true, null);
            write(project.getFile("src/p/Main.java"), MAIN);
            write(project.getFile("src/p/MainTest.java"), TEST);
            // A full build writes the class files into bin, which the class-path assertion and the
            // lambda's line lookup depend on.
            project.build(IncrementalProjectBuilder.FULL_BUILD, null);
        }
        return JavaCore.create(project);
    }

    /**
     * Creates the file from the text as UTF-8 bytes; the force flag is true, so it is written even
     * if the workspace is out of sync with the disk.
     */
    static void write(IFile file, String text) throws Exception {
        file.create(new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8)), true, null);
    }

    /**
     * Returns an unsaved working copy of the given launch type for project app; launching it needs
     * no doSave. The fixed -Xmx256m gives each launch VM arguments of its own next to whatever the
     * profiler adds.
     */
    static ILaunchConfigurationWorkingCopy configuration(String type, String name, String mainType) throws Exception {
        ILaunchConfigurationWorkingCopy wc = DebugPlugin.getDefault().getLaunchManager()
            .getLaunchConfigurationType(type).newInstance(null, name);
        wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, project().getElementName());
        wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, mainType);
        wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_VM_ARGUMENTS, "-Xmx256m");
        return wc;
    }

    /**
     * Returns the whole log, or an empty string before it exists; the IOException is wrapped
     * unchecked so the method can be called inside BooleanSupplier lambdas.
     */
    static String log() {
        try {
            Path log = STUB_DIR.resolve("zendeno.log");
            return Files.exists(log) ? Files.readString(log) : "";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Appends a request for ZendeNo to send and waits until a session gives the answer. */
    static void request(String line, String answer) throws Exception {
        // Only log text after this offset counts, so an older identical answer cannot end the
        // wait.
        int before = log().length();
        // CREATE with APPEND makes the file on the first request and adds one line per later
        // request.
        Files.writeString(STUB_DIR.resolve("requests"), line + "\n", StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        // The expected log line has the form request: <line> -> <answer>, for example "request:
        // packages -> p", which packagesForTheProfiler waits for.
        waitFor(() -> log().substring(before).contains("request: " + line + " -> " + answer + "\n"));
    }

    /**
     * Returns the zero-based start line of the selection in the active editor, or -1 when no
     * editor is open; it assumes that editor is a text editor.
     */
    static int selectedLine() {
        IEditorPart editor = PlatformUI.getWorkbench().getActiveWorkbenchWindow().getActivePage().getActiveEditor();
        return editor == null ? -1
            : ((ITextSelection) ((ITextEditor) editor).getSelectionProvider().getSelection()).getStartLine();
    }

    /**
     * Polls the condition for up to 120 seconds and fails with "timed out" after that.
     */
    static void waitFor(BooleanSupplier condition) throws Exception {
        long end = System.currentTimeMillis() + 120_000;
        Display display = Display.getCurrent();
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            // Dispatching events lets editors open and dialogs appear while the test waits; it
            // sleeps 20 ms only when no event was pending.
            if (!display.readAndDispatch()) {
                Thread.sleep(20);
            }
        }
    }

    /** Profiles the configuration to its end; returns what the stand-in logged meanwhile. */
    static String profile(ILaunchConfigurationWorkingCopy configuration) throws Exception {
        int before = log().length();
        ILaunch launch = configuration.launch("profile", null);
        // The title is the configuration name put into the regex as it stands; the names used here
        // are plain words, and group 1 captures the port digits.
        Pattern port = Pattern.compile("start: --title=" + configuration.getName() + " .*--port=(\\d+)");
        waitFor(() -> {
            Matcher started = port.matcher(log().substring(before));
            // The agent line is looked for in the whole new log text, so it may be written before
            // or after the start line.
            return started.find() && log().substring(before).contains("agent: port=" + started.group(1) + "\n");
        });
        launch.terminate();
        waitFor(launch::isTerminated);
        return log().substring(before);
    }

    @Test
    @Order(1)
    public void javaApplication() throws Exception {
        // The class path given to ZendeNo must be the project's bin folder on disk, the build
        // output set in project.
        String logged = profile(configuration(IJavaLaunchConfigurationConstants.ID_JAVA_APPLICATION, "Main", "p.Main"));
        assertTrue(logged.contains("--class-path=" + project().getProject().getLocation() + "/bin"), logged);
    }

    @Test
    @Order(1)
    public void junitTest() throws Exception {
        ILaunchConfigurationWorkingCopy wc = configuration("org.eclipse.jdt.junit.launchconfig", "MainTest", "p.MainTest");
        // The JUnit 5 test kind makes the JUnit launch run MainTest, and test launches are
        // expected to start ZendeNo with --detached.
        wc.setAttribute("org.eclipse.jdt.junit.TEST_KIND", "org.eclipse.jdt.junit.loader.junit5");
        assertTrue(profile(wc).contains("--detached"));
    }

    @Test
    @Order(1)
    public void testngTest() throws Exception {
        // This test, like the Bnd and server launches below, only checks that its launch type
        // starts ZendeNo and an agent on one port.
        profile(configuration("org.testng.eclipse.launchconfig", "TestNG", "p.Main"));
    }

    @Test
    @Order(1)
    public void bndRun() throws Exception {
        profile(configuration("bndtools.launch", "Bnd", "p.Main"));
    }

    @Test
    @Order(1)
    public void wtpServer() throws Exception {
        profile(configuration("stubs.eclipse.server", "Server", "p.Main"));
    }

    /** PDE launches get a target made of this runtime's own bundles. */
    static ILaunchConfigurationWorkingCopy pdeConfiguration(String type, String name) throws Exception {
        if (pdeTarget == null) {
            pdeTarget = pdeTarget();
        }
        ILaunchConfigurationWorkingCopy wc = DebugPlugin.getDefault().getLaunchManager()
            .getLaunchConfigurationType(type).newInstance(null, name);
        wc.setAttribute(IPDELauncherConstants.USE_DEFAULT, true);
        return wc;
    }

    static ITargetDefinition pdeTarget;

    /**
     * Collects every installed bundle of this runtime as symbolic links in a temporary directory,
     * then makes that directory the location of a new target definition. The target is saved and
     * loaded, so PDE launches resolve bundles from the runtime the tests themselves run in.
     */
    static ITargetDefinition pdeTarget() throws Exception {
        BundleContext context = EclipsePlugin.getDefault().getBundle().getBundleContext();
        Path plugins = Files.createTempDirectory("target");
        for (Bundle bundle : context.getBundles()) {
            Optional<File> file = FileLocator.getBundleFileLocation(bundle);
            // Bundles without a file location are skipped, and the first bundle with a given file
            // name wins; creating a second link under the same name would throw.
            if (file.isPresent() && !Files.exists(plugins.resolve(file.get().getName()))) {
                Files.createSymbolicLink(plugins.resolve(file.get().getName()), file.get().toPath());
            }
        }
        ITargetPlatformService service = context.getService(context.getServiceReference(ITargetPlatformService.class));
        ITargetDefinition target = service.newTarget();
        target.setTargetLocations(new ITargetLocation[] {service.newDirectoryLocation(plugins.toString())});
        service.saveTargetDefinition(target);
        Job job = new LoadTargetDefinitionJob(target);
        job.schedule();
        // Joining the load job makes the target active before any PDE launch resolves its bundles.
        job.join();
        return target;
    }

    @Test
    @Order(1)
    public void osgiFramework() throws Exception {
        profile(pdeConfiguration("org.eclipse.pde.ui.EquinoxLauncher", "OSGi"));
    }

    @Test
    @Order(1)
    public void junitPluginTest() throws Exception {
        ILaunchConfigurationWorkingCopy wc = pdeConfiguration("org.eclipse.pde.ui.JunitLaunchConfig", "PluginTest");
        // The PDE JUnit launch names the project and test class in the same attributes that
        // configuration sets for plain Java launches.
        wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROJECT_NAME, project().getElementName());
        wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_MAIN_TYPE_NAME, "p.MainTest");
        wc.setAttribute("org.eclipse.jdt.junit.TEST_KIND", "org.eclipse.jdt.junit.loader.junit5");
        assertTrue(profile(wc).contains("--detached"));
    }

    @Test
    @Order(1)
    public void eclipseApplication() throws Exception {
        profile(pdeConfiguration("org.eclipse.pde.ui.RuntimeWorkbench", "Workbench"));
    }

    @Test
    @Order(2)
    public void openSourceFromTheProfiler() throws Exception {
        request("open\tp\tMain\tgreet\t(Ljava/lang/String;I)Ljava/lang/String;", "true");
        waitFor(() -> selectedLine() == 5);
        // With empty method and descriptor the class itself, here the anonymous Runnable Main$1,
        // is opened at its first line.
        request("open\tp\tMain$1\t\t", "true");
        waitFor(() -> selectedLine() == 2);
        // A lambda is no method of the source: its line comes from the class file.
        request("open\tp\tMain\tlambda$0\t()V", "true");
        waitFor(() -> selectedLine() == 10);
        // A class that is not in the project answers false, and the editor selection is not
        // checked.
        request("open\tp\tNowhere\t\t", "false");
    }

    @Test
    @Order(2)
    public void packagesForTheProfiler() throws Exception {
        // The answer lists the project's package names joined by commas; app has only p.
        request("packages", "p");
    }

    @Test
    @Order(3)
    public void terminateStopsTheProfiledLaunch() throws Exception {
        // The program argument makes Main sleep 600000 ms, so the launch ends within the wait only
        // if the terminate request stops it.
        ILaunchConfigurationWorkingCopy wc = configuration(IJavaLaunchConfigurationConstants.ID_JAVA_APPLICATION, "Sleeper", "p.Main");
        wc.setAttribute(IJavaLaunchConfigurationConstants.ATTR_PROGRAM_ARGUMENTS, "600000");
        int before = log().length();
        ILaunch launch = wc.launch("profile", null);
        // Any agent line after the offset counts here, since this launch's port is not matched.
        waitFor(() -> launch.getProcesses().length > 0 && log().substring(before).contains("agent: port="));
        request("terminate", "true");
        waitFor(launch::isTerminated);
    }

    @Test
    @Order(4)
    public void mainWindowOpensWhenNoSessionIsConnected() throws Exception {
        // The log must show a start line with no arguments followed by "main window opened".
        int before = log().length();
        EclipsePlugin.getDefault().showMainWindow();
        waitFor(() -> log().substring(before).contains("start: \nmain window opened\n"));
    }

    /**
     * Points the launcher preference at a path that does not exist and launches. A timer closes
     * every shell titled "ZendeNo integration" and records it. The test then expects the launch to
     * have no process. finally cancels the timer and restores the stored launcher path for later
     * tests.
     */
    @Test
    @Order(5)
    public void missingLauncherShowsAnErrorAndDoesNotLaunch() throws Exception {
        IPreferenceStore store = EclipsePlugin.getDefault().getPreferenceStore();
        String launcher = store.getString(EclipsePlugin.PROPERTY_EXECUTABLE);
        store.setValue(EclipsePlugin.PROPERTY_EXECUTABLE, "/nonexistent/bin/zendeno");
        // The test harness hides error dialogs unless this is off.
        ErrorDialog.AUTOMATED_MODE = false;
        List<String> dialogs = new ArrayList<>();
        Display display = Display.getCurrent();
        Runnable closer = new Runnable() {
            public void run() {
                for (Shell shell : display.getShells()) {
                    if ("ZendeNo integration".equals(shell.getText())) {
                        dialogs.add(shell.getText());
                        shell.close();
                    }
                }
                // The runnable schedules itself again, so it keeps checking every 100 ms until it
                // is cancelled.
                display.timerExec(100, this);
            }
        };
        display.timerExec(100, closer);
        try {
            ILaunch launch = configuration(IJavaLaunchConfigurationConstants.ID_JAVA_APPLICATION, "Broken", "p.Main")
                .launch("profile", null);
            waitFor(() -> !dialogs.isEmpty());
            // The launcher cannot start, so shouldLaunch reports the error and returns false, and
            // no program process is created.
            assertEquals(0, launch.getProcesses().length);
        } finally {
            // A negative delay cancels the pending closer timer in SWT.
            display.timerExec(-1, closer);
            store.setValue(EclipsePlugin.PROPERTY_EXECUTABLE, launcher);
        }
    }
}
