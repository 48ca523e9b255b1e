/*
 * Runs inside a started Eclipse to check the launcher preference and logging of the plug-in.
 * getZendeNoExecutable stores the bundled launcher path together with the timestamp from the
 * bundled zendeno.properties. It keeps a path the user set while that stored timestamp still
 * equals the bundled one, and puts the bundled path back when they differ. The second test catches
 * Platform log entries with a listener to see that EclipsePlugin.log reaches the Eclipse log.
 */
package com.zendeno.integrations.eclipse;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.zendeno.integrations.util.JvmArgumentBuilder;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.ILogListener;
import org.eclipse.core.runtime.Platform;
import org.eclipse.jface.preference.IPreferenceStore;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;

public class PluginTest {
    @Test
    public void startFindsTheBundledLauncherAndKeepsItUntilTheTimestampChanges() {
        EclipsePlugin plugin = EclipsePlugin.getDefault();
        assertEquals(Bundle.ACTIVE, plugin.getBundle().getState());
        IPreferenceStore store = plugin.getPreferenceStore();
        String bundled = plugin.getZendeNoExecutable();
        // The launcher found at start lies under the bundle's stubs/zendeno directory, so the
        // preference holds a full path ending in bin/zendeno.
        assertTrue(bundled.endsWith("/stubs/zendeno/bin/zendeno"), bundled);
        String timestamp = store.getString("timestamp");
        assertEquals(JvmArgumentBuilder.readProperties(EclipsePlugin.getBundleFile("zendeno.properties")).get("timestamp"),
            timestamp);

        // A path the user stored stays while the bundled timestamp is the same...
        store.setValue(EclipsePlugin.PROPERTY_EXECUTABLE, "/opt/zendeno/bin/zendeno");
        assertEquals("/opt/zendeno/bin/zendeno", plugin.getZendeNoExecutable());
        // ...and a new installation (another timestamp) replaces it.
        store.setValue("timestamp", "0");
        // A stored timestamp of "0" no longer equals the bundled one, so this call resets the
        // executable to the bundled path and writes the bundled timestamp back, which the next
        // assertion checks.
        assertEquals(bundled, plugin.getZendeNoExecutable());
        assertEquals(timestamp, store.getString("timestamp"));
    }

    @Test
    public void logWritesToTheEclipseLog() {
        List<String> messages = new ArrayList<>();
        ILogListener listener = (status, plugin) -> messages.add(status.getMessage());
        Platform.addLogListener(listener);
        try {
            EclipsePlugin.log("profiling started");
        } finally {
            Platform.removeLogListener(listener);
        }
        assertTrue(messages.contains("profiling started"));
    }
}
