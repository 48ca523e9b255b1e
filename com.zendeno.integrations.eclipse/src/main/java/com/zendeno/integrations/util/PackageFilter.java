package com.zendeno.integrations.util;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

/**
 * Decides which packages the profiler is offered as the project's own.
 */
public final class PackageFilter {
    private static final String[] JDK_PACKAGES = {"java", "javax", "jdk", "sun", "com.sun"};

    private PackageFilter() {}

    /**
     * The default package and the JDK's own packages are excluded.
     */
    public static boolean isExcluded(String packageName) {
        if (packageName.isEmpty()) {
            return true;
        }
        for (String jdkPackage : JDK_PACKAGES) {
            if (packageName.equals(jdkPackage) || packageName.startsWith(jdkPackage + ".")) {
                return true;
            }
        }
        return false;
    }

    public static List<String> toList(Set<String> packageNames) {
        return new ArrayList<String>(new TreeSet<String>(packageNames));
    }
}
