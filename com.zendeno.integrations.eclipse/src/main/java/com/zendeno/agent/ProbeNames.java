package com.zendeno.agent;

import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;

// Probe name aliases, derived from each built-in probe's class name.
public final class ProbeNames {
    private ProbeNames() {}

    // Canonical probe name. Derived from the class name, except PERSISTENCE,
    // which uses "jpa".
    public static String primaryName(ProbeType type) {
        return type == ProbeType.PERSISTENCE ? "jpa" : fromBuiltinClass(type.builtinClassName());
    }

    // All accepted names (canonical, enum name, derived from class name).
    public static String[] allNames(ProbeType type) {
        // The insertion-ordered set keeps the canonical name first and drops the enum or derived
        // name when it equals one already added.
        Set<String> names = new LinkedHashSet<String>();
        names.add(primaryName(type));
        names.add(type.name().toLowerCase(Locale.US));
        names.add(fromBuiltinClass(type.builtinClassName()));
        return names.toArray(new String[0]);
    }

    /**
     * Matching is exact and case-sensitive against every name from allNames.
     */
    public static boolean hasName(ProbeType type, String name) {
        for (String candidate : allNames(type)) {
            if (candidate.equals(name)) {
                return true;
            }
        }
        return false;
    }

    // Strips the "builtin." namespace prefix and a trailing "Probe" suffix from the
    // class name, then converts to snake_case (e.g. builtin.CORBAProbe becomes
    // corba, builtin.ClassSamplerProbe becomes class_sampler).
    public static String fromBuiltinClass(String className) {
        // Assumes the name starts with "builtin.": the first 8 characters are dropped unchecked,
        // and a shorter name throws.
        String simple = className.substring("builtin.".length());
        if (simple.endsWith("Probe")) {
            simple = simple.substring(0, simple.length() - "Probe".length());
        }
        return toSnakeCase(simple);
    }

    private static String toSnakeCase(String value) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < value.length(); i++) {
            char ch = value.charAt(i);
            if (i > 0 && Character.isUpperCase(ch)) {
                char prev = value.charAt(i - 1);
                Character next = i + 1 < value.length() ? value.charAt(i + 1) : null;
                // An underscore goes before an uppercase letter that follows a lowercase one or
                // starts a new word, so acronym runs stay together, e.g. "HTTPServer" becomes
                // http_server.
                if (Character.isLowerCase(prev) || next != null && Character.isLowerCase(next)) {
                    sb.append('_');
                }
            }
            sb.append(Character.toLowerCase(ch));
        }
        return sb.toString();
    }
}
