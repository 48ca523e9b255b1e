/*
 * Checks two pure helpers. JavaElementOpener reduces binary and source type signatures to
 * comparable simple-name forms. ProfilerLaunchConfiguration orders VM arguments and turns
 * class-path groups plus JRE library locations into files.
 */
package com.zendeno.integrations.eclipse.navigation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;

import org.eclipse.core.runtime.Path;
import org.eclipse.jdt.launching.LibraryLocation;
import org.junit.jupiter.api.Test;

public class RulesTest {
    @Test
    public void binaryAndSourceSignaturesCompareBySimpleName() {
        assertEquals("[QEntry;", JavaElementOpener.normalizeSignature("[Ljava/util/Map$Entry;"));
        assertEquals("QList;", JavaElementOpener.normalizeSignature("QList<QString;>;"));
        assertEquals("I", JavaElementOpener.normalizeSignature("I"));
        assertTrue(JavaElementOpener.sameParameterTypes(new String[] {"QString;", "I"},
            new String[] {"Ljava/lang/String;", "I"}));
        // Parameter lists match only with equal length and with each normalized type equal at the
        // same position.
        assertFalse(JavaElementOpener.sameParameterTypes(new String[] {"QString;"}, new String[] {"I"}));
        assertFalse(JavaElementOpener.sameParameterTypes(new String[] {"I"}, new String[] {"I", "I"}));
    }

    @Test
    public void profilerOptionsGoFirst() {
        // The profiler's option is placed before the user's arguments; with none it stands alone
        // with no extra space.
        assertEquals("-agentpath:x -Xmx1g", ProfilerLaunchConfiguration.joinArgs("-Xmx1g", "-agentpath:x"));
        assertEquals("-agentpath:x", ProfilerLaunchConfiguration.joinArgs("", "-agentpath:x"));
        File[] files = ProfilerLaunchConfiguration.toFiles(new String[][] {{"a", "b"}, {"c"}},
            new LibraryLocation[] {new LibraryLocation(new Path("/jdk/lib/jrt-fs.jar"), null, null)});
        // The groups {a, b} and {c} give three files in order, and the one library location adds
        // the fourth.
        assertEquals(4, files.length);
        assertEquals(new File("c"), files[2]);
        assertEquals(new File("/jdk/lib/jrt-fs.jar"), files[3]);
    }
}
