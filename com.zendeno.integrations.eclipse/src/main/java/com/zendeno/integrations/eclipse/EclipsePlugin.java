/*
 * Eclipse UI plugin activator that keeps itself in a static singleton, owns one SessionManager,
 * and passes the ZendeNo executable path to JvmArgumentBuilder through a registered callback. The
 * executable comes from the preference store, which is refreshed from the zendeno.properties file
 * shipped in the bundle whenever that file's timestamp changes. getBundleFile and toFile turn that
 * bundle entry into a local File. The remaining methods do UI work: error dialogs are posted to
 * the display thread, and the parent shell is taken from the active workbench window, with the
 * display's active shell as fallback.
 */
package com.zendeno.integrations.eclipse;

import com.zendeno.integrations.eclipse.navigation.SessionManager;
import com.zendeno.integrations.util.JvmArgumentBuilder;
import com.zendeno.integrations.util.UiActions;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;
import java.net.URL;
import java.util.Map;

import org.eclipse.core.runtime.FileLocator;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Path;
import org.eclipse.core.runtime.Platform;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IWorkbenchWindow;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.plugin.AbstractUIPlugin;
import org.osgi.framework.Bundle;

public class EclipsePlugin extends AbstractUIPlugin {
    public static final String PLUGIN_ID = "com.zendeno.integrations.eclipse";
    /**
     * Set by the constructor, so getDefault and getSessionManager return null until the framework
     * has created the plugin.
     */
    private static EclipsePlugin instance;

    public static final String PROPERTY_EXECUTABLE = "zendenoExecutable";

    public static final String PROPERTY_NEW_WINDOW = "newWindow";
    
    public static void log(String message) {
        getDefault().getLog().log(new Status(IStatus.INFO, PLUGIN_ID, Status.OK, message, null));
    }

    private final SessionManager sessionManager;

    public EclipsePlugin() {
        instance = this;
        sessionManager = new SessionManager(this);
        // Hands the preference lookup to JvmArgumentBuilder as a method reference, so each
        // invocation runs getZendeNoExecutable again.
        JvmArgumentBuilder.register(this::getZendeNoExecutable);
    }

    public static EclipsePlugin getDefault() {
        return instance;
    }
    
    public static SessionManager getSessionManager() {
    	return getDefault().sessionManager;
	}

    /**
     * Returns the ZendeNo executable stored in the preferences. If the bundled
     * zendeno.properties has a different timestamp, or nothing is stored yet,
     * the executable and timestamp from the properties are stored and returned.
     */
    public String getZendeNoExecutable() {
        IPreferenceStore store = getPreferenceStore();
        String state = store.getString(PROPERTY_EXECUTABLE);
        String state_timestamp = store.getString("timestamp");

        // Bundled properties win only when they carry both keys and the stored executable is
        // missing or empty, or the stored timestamp differs. For example, stored timestamp "1" and
        // bundled "2" replace the stored executable, while equal timestamps keep whatever is
        // stored.
        File props = getBundleFile("zendeno.properties");
        if (props != null) {
            Map<String, String> p = JvmArgumentBuilder.readProperties(props);
            String current_timestamp = p.get("timestamp");
            String current = p.get(PROPERTY_EXECUTABLE);
            if (current_timestamp != null && current != null &&
                    (state_timestamp == null || state == null || state.isEmpty()
                    || !state_timestamp.equals(current_timestamp))) {
                state = current;
                state_timestamp = current_timestamp;

                store.setValue(PROPERTY_EXECUTABLE, state);
                store.setValue("timestamp", state_timestamp);
                // Persists the new pair, so the next call finds matching timestamps and skips the
                // rewrite.
                savePluginPreferences();
            }
        }
        return state;
    }

    /**
     * Only file: URLs map to a File. If toURI rejects the URL, the raw path is re-encoded through
     * the multi-argument URI constructor; if that also fails, the bare path is used without its
     * leading slash.
     */
    private static File toFile(URL url) {
        if (url == null || !"file".equalsIgnoreCase(url.getProtocol())) return null;
        try {
            return new File(url.toURI());
        } catch (Exception e) {
            try {
                return new File(new URI("file", null, url.getPath(), null));
            } catch (Exception ignore) {
                String p = url.getPath();
                return new File(p.startsWith("/") ? p.substring(1) : p);
            }
        }
    }

    public static File getBundleFile(String path) {
        Bundle bundle = Platform.getBundle(PLUGIN_ID);
        Path p = new Path(path);
        try {
            // A bundle without the entry gives a null URL and so a null File. toFileURL gives a
            // file: URL for the entry, and an IOException is printed and also ends as null.
            URL file_url = FileLocator.find(bundle, p, null);
            URL base = file_url != null ? FileLocator.toFileURL(file_url) : null;
            return toFile(base);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    public void showError(String message, Throwable throwable) {
        // Runs on the UI thread, so callers on any thread can report errors. Each stack trace line
        // becomes a child status, which ErrorDialog lists in its details area.
        getDisplay().asyncExec(() -> {
            String[] stack = {};
            if (throwable != null) {
                StringWriter sw = new StringWriter();
                throwable.printStackTrace(new PrintWriter(sw));
                stack = sw.toString().split("\n");
            }
            String bundle = getBundle().getSymbolicName();
            MultiStatus status = new MultiStatus(bundle, 100, message, null);
            for (String line : stack) {
                status.add(new Status(IStatus.ERROR, bundle, 100, line, null));
            }
            ErrorDialog.openError(getParentShell(), "ZendeNo integration", null, status);
        });
    }
    
    public Shell getParentShell() {
        IWorkbenchWindow activeWorkbenchWindow = PlatformUI.getWorkbench().getActiveWorkbenchWindow();
        Shell shell = activeWorkbenchWindow == null ? null : activeWorkbenchWindow.getShell();
        // May still return null when no shell of the display is active.
        if (shell == null) {
            return getDisplay().getActiveShell();
        }
    
        return shell;
    }

    public Display getDisplay() {
        // Display.getCurrent is null off the UI thread, so the default display is used there.
        Display current = Display.getCurrent();
        return current == null ? Display.getDefault() : current;
    }
    
    public void showMainWindow() {
        Shell parent = getParentShell();
        if (parent != null) {
            parent.forceActive();
        }
        
        // The shell is raised in any case, but the main window opens only while no session is
        // connected.
        if (!sessionManager.isConnected()) {
            UiActions.mainWindow.show();
        }
    }
}
