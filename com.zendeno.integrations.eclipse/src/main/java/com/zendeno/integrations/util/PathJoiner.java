package com.zendeno.integrations.util;

import java.io.File;
import java.util.StringJoiner;

public final class PathJoiner {
    private PathJoiner() {}

    /**
     * Absolute paths joined with the platform's path separator; a null array gives "".
     */
    public static String join(File[] files) {
        StringJoiner joiner = new StringJoiner(File.pathSeparator);
        if (files != null) {
            for (File file : files) {
                joiner.add(file.getAbsolutePath());
            }
        }
        return joiner.toString();
    }
}
