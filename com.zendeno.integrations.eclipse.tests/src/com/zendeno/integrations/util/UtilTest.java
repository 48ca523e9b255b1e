/*
 * Tests the shared helpers: quoting of the -agentpath option, choosing the agent library from a
 * JDK's release file, reading a method's first line from a compiled class, and filtering package
 * names and joining paths.
 */
package com.zendeno.integrations.util;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.Set;

import org.eclipse.core.runtime.FileLocator;
import org.junit.jupiter.api.Test;

public class UtilTest {
    @Test
    public void agentOptionIsQuotedOnlyWithASpace() {
        assertEquals("-agentpath:/z/lib.so=port=8849", JvmArgumentBuilder.format("/z/lib.so", 8849));
        // A space in the library path makes format quote the whole option, so it stays one
        // argument.
        assertEquals("\"-agentpath:/my z/lib.so=port=1\"", JvmArgumentBuilder.format("/my z/lib.so", 1));
    }

    @Test
    public void agentLibraryFollowsTheJvmsArch() throws Exception {
        File javaHome = Files.createTempDirectory("jdk").toFile();
        // The release file gives the JVM's architecture; build then picks the library in the
        // linux-aarch64 folder next to the launcher.
        Files.writeString(new File(javaHome, "release").toPath(), "JAVA_VERSION=\"21\"\nOS_ARCH=\"aarch64\"\n");
        String launcher = JvmArgumentBuilder.launcher();
        assertEquals(new File(launcher).getParent() + "/linux-aarch64/libzendenoti.so",
            JvmArgumentBuilder.build(javaHome.getPath(), false));
        // A missing agent library is an error when it must exist.
        assertThrows(IllegalStateException.class, () -> JvmArgumentBuilder.build(javaHome.getPath(), true));
        // A missing properties file gives an empty result instead of an error.
        assertTrue(JvmArgumentBuilder.readProperties(new File(javaHome, "missing")).isEmpty());
    }

    @Test
    public void lineNumberIsReadFromTheClassFile() throws Exception {
        File classFile = new File(FileLocator.toFileURL(UtilTest.class.getResource("UtilTest$Sample.class")).toURI());
        // The body of twice is one line below the FIRST_LINE mark, so its line table starts at
        // FIRST_LINE + 1. A descriptor that no method has, such as (J)J, gives -1.
        assertEquals(Sample.FIRST_LINE + 1, ClassFileLines.getLineNumber(classFile, "twice", "(I)I"));
        assertEquals(-1, ClassFileLines.getLineNumber(classFile, "twice", "(J)J"));
    }

    static class Sample {
        /**
         * This value must equal the source line of this declaration for the assertion on twice to
         * hold; moving Sample means changing it.
         */
        static final int FIRST_LINE = 44;
        int twice(int value) {
            return 2 * value;
        }
    }

    @Test
    public void onlyTheProjectsOwnPackagesAreOffered() {
        // The empty default package and javax packages are excluded, while javafx is offered.
        assertTrue(PackageFilter.isExcluded(""));
        assertTrue(PackageFilter.isExcluded("javax.swing"));
        assertFalse(PackageFilter.isExcluded("javafx.scene"));
        // toList returns the names sorted, so the set {b, a.b} becomes a.b, b.
        assertEquals(List.of("a.b", "b"), PackageFilter.toList(Set.of("b", "a.b")));
        // Joining null gives an empty string.
        assertEquals("", PathJoiner.join(null));
    }
}
