/*
 * Runs one ZendeNo process per session and answers its requests on a daemon thread. shouldLaunch
 * starts the command the subclass builds, registers the session with the shared SessionManager and
 * hands the process to serve. serve reads request lines from ZendeNo's output and writes one
 * answer line each to its input. answer uses the JavaElementOpener given to setProjects, so
 * setProjects must be called before any open or packages request arrives.
 */
package com.zendeno.integrations.eclipse.navigation;

import com.zendeno.integrations.commands.AbstractProfilingCommand;
import com.zendeno.integrations.eclipse.EclipsePlugin;
import com.zendeno.integrations.util.Navigation.SourceLocation;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A profiling session: it starts ZendeNo and answers its requests, one line each, on ZendeNo's
 * standard input ("open", "packages", "terminate"), until ZendeNo closes its output.
 */
public abstract class AbstractProfilerLaunch {
    private JavaElementOpener projects;

    public void setProjects(JavaElementOpener projects) {
        this.projects = projects;
    }

    protected abstract AbstractProfilingCommand createCommand(boolean newWindow);

    /**
     * Starts ZendeNo for this session. False, after an error dialog, when it cannot be started.
     */
    public boolean shouldLaunch() {
        SessionManager sessionManager = EclipsePlugin.getSessionManager();
        Process process;
        try {
            // The new-window preference is read at each start, so a change affects only later
            // sessions.
            process = createCommand(sessionManager.isNewWindow()).start();
        } catch (Exception e) {
            // A failure to start, such as a launcher path that does not exist, shows the error and
            // reports false instead of throwing.
            EclipsePlugin.getDefault().showError("ZendeNo could not be started", e);
            return false;
        }
        // A session counts as connected only after its process has started; a failed start leaves
        // the manager unchanged.
        sessionManager.add(this);
        Thread thread = new Thread(() -> serve(process), "ZendeNo session");
        // As a daemon thread it does not keep the JVM alive while ZendeNo stays open.
        thread.setDaemon(true);
        thread.start();
        return true;
    }

    private void serve(Process process) {
        try (BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8));
             PrintWriter out = new PrintWriter(process.getOutputStream(), true, StandardCharsets.UTF_8)) {
            String request;
            // readLine returns null once ZendeNo closes its output, which ends the loop and the
            // session.
            while ((request = in.readLine()) != null) {
                out.println(answer(request));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Removal runs however serve ends; removing a session that terminate already removed
            // changes nothing.
            EclipsePlugin.getSessionManager().remove(this);
        }
    }

    String answer(String request) {
        // open<TAB>package<TAB>class<TAB>method<TAB>descriptor; missing or empty fields are null.
        String[] fields = Arrays.copyOf(request.split("\t", -1), 5);
        for (int i = 0; i < fields.length; i++) {
            if (fields[i] != null && fields[i].isEmpty()) {
                fields[i] = null;
            }
        }
        // String.valueOf turns a null command, as from an empty line, into "null", which falls to
        // default and answers false.
        switch (String.valueOf(fields[0])) {
            case "open":
                // Without a class name the answer is false and the opener is not asked.
                return String.valueOf(fields[2] != null
                    && projects.open(new SourceLocation(fields[1], fields[2], fields[3], fields[4])));
            case "packages":
                // Package names are joined by commas; with none the answer is an empty line.
                return String.join(",", projects.getPackageNames());
            case "terminate":
                terminate();
                return "true";
            default:
                return "false";
        }
    }

    /** Ends the session; ZendeNo is no longer counted as connected. */
    public void terminate() {
        // Only removes the session from the manager; serve keeps reading until ZendeNo closes its
        // output.
        EclipsePlugin.getSessionManager().remove(this);
    }
}
