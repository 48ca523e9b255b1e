package com.zendeno.integrations.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.function.Supplier;

/**
 * Finds the ZendeNo agent in the installation of the registered launcher
 * ({@code <install>/bin/zendeno}) and builds the JVM option that loads it.
 */
public final class JvmArgumentBuilder {
    private static Supplier<String> launcherLookup = () -> null;

    private JvmArgumentBuilder() {}

    public static void register(Supplier<String> lookup) {
        launcherLookup = lookup;
    }

    /** The launcher's path, asked anew from the registered lookup; throws when none is configured. */
    public static String launcher() {
        String launcher = launcherLookup.get();
        if (launcher == null || launcher.isEmpty()) {
            throw new IllegalStateException("No ZendeNo launcher is configured");
        }
        return launcher;
    }

    /** An unreadable file gives an empty map. */
    public static Map<String, String> readProperties(File file) {
        Map<String, String> result = new HashMap<String, String>();
        Properties properties = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            properties.load(in);
        } catch (IOException e) {
            return result;
        }
        for (String key : properties.stringPropertyNames()) {
            result.put(key, properties.getProperty(key));
        }
        return result;
    }

    /**
     * The agent library for the JVM at javaHome: {@code <install>/bin/linux-<arch>/libzendenoti.so}.
     * With mustExist, a missing launcher or library throws.
     */
    public static String build(String javaHome, boolean mustExist) {
        File bin = new File(launcher()).getAbsoluteFile().getParentFile();
        File library = new File(bin, "linux-" + arch(javaHome) + "/libzendenoti.so");
        if (mustExist && !library.isFile()) {
            throw new IllegalStateException("The ZendeNo agent is missing: " + library);
        }
        return library.getAbsolutePath();
    }

    /** From the OS_ARCH line of the JVM's release file; this JVM's arch when there is none. */
    private static String arch(String javaHome) {
        String arch = System.getProperty("os.arch");
        try {
            for (String line : Files.readAllLines(new File(javaHome, "release").toPath())) {
                if (line.startsWith("OS_ARCH=")) {
                    arch = line.substring("OS_ARCH=".length()).replace("\"", "");
                }
            }
        } catch (IOException e) {
            // keeps this JVM's arch
        }
        return arch.equals("aarch64") || arch.equals("arm64") ? "aarch64" : "x64";
    }

    /**
     * The agent option, in double quotes when it holds a space, since Eclipse splits the VM
     * arguments at spaces.
     */
    public static String format(String jvmPath, int port) {
        String option = option(jvmPath, port);
        return option.contains(" ") ? "\"" + option + "\"" : option;
    }

    /** The agent option for a server JVM, as a list of arguments. */
    public static List<String> createVmArguments(String javaHome, int port) {
        return Collections.singletonList(option(build(javaHome, true), port));
    }

    private static String option(String jvmPath, int port) {
        return "-agentpath:" + jvmPath + "=port=" + port;
    }
}
