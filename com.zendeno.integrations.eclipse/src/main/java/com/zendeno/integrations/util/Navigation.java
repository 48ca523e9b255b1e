package com.zendeno.integrations.util;

/**
 * What the profiler asks Eclipse to navigate to.
 */
public final class Navigation {
    private Navigation() {}

    /**
     * A class, or a method of it, as the JVM names them: the binary simple class name (e.g.
     * "Outer$1") and the method's descriptor (e.g. "(Ljava/lang/String;I)V").
     */
    public static final class SourceLocation {
        private final String packageName;
        private final String className;
        private final String methodName;
        private final String methodSignature;

        public SourceLocation(String packageName, String className, String methodName, String methodSignature) {
            // A null package name means the default package, which is "".
            this.packageName = packageName == null ? "" : packageName;
            this.className = className;
            this.methodName = methodName;
            this.methodSignature = methodSignature;
        }

        public String getPackageName() {
            return packageName;
        }

        public String getClassName() {
            return className;
        }

        /** Null when only the class is asked for. */
        public String getMethodName() {
            return methodName;
        }

        public String getMethodSignature() {
            return methodSignature;
        }
    }
}
