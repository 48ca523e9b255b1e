/*
 * Holds two static helpers. getLineNumber reads a compiled class with JDT's class file reader and
 * returns the lowest source line of the method whose name and descriptor match exactly. create
 * builds the ZendeNo command: title, both paths, name and port are always passed, and snapshot,
 * new window, offline and detached only when asked.
 */
package com.zendeno.integrations.util;

import com.zendeno.integrations.commands.AbstractProfilingCommand;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jdt.core.ToolFactory;
import org.eclipse.jdt.core.util.IClassFileAttribute;
import org.eclipse.jdt.core.util.IClassFileReader;
import org.eclipse.jdt.core.util.ICodeAttribute;
import org.eclipse.jdt.core.util.ILineNumberAttribute;
import org.eclipse.jdt.core.util.IMethodInfo;

public final class ClassFileLines {
    private ClassFileLines() {}

    /**
     * The first source line of the method in the class file's line number table, or -1 when the
     * file, the method or its line numbers are missing.
     */
    public static int getLineNumber(File classFile, String method, String descriptor) {
        // Only method infos and bodies are decoded, which is enough to read names, descriptors and
        // code attributes.
        IClassFileReader reader = ToolFactory.createDefaultClassFileReader(classFile.getAbsolutePath(),
            IClassFileReader.METHOD_INFOS | IClassFileReader.METHOD_BODIES);
        if (reader == null) {
            // The factory gives null when the file cannot be read as a class file, so a missing
            // file gives -1.
            return -1;
        }
        int first = -1;
        for (IMethodInfo info : reader.getMethodInfos()) {
            ICodeAttribute code = info.getCodeAttribute();
            // Methods without a code attribute, such as abstract or native ones, are skipped. Name
            // and descriptor must both match, so overloads are told apart.
            if (code == null || !new String(info.getName()).equals(method)
                || !new String(info.getDescriptor()).equals(descriptor)) {
                continue;
            }
            for (IClassFileAttribute attribute : code.getAttributes()) {
                if (attribute instanceof ILineNumberAttribute) {
                    for (int[] entry : ((ILineNumberAttribute) attribute).getLineNumberTable()) {
                        // Each entry is {start pc, line}.
                        if (first == -1 || entry[1] < first) {
                            first = entry[1];
                        }
                    }
                }
            }
        }
        // Still -1 when no method matched or no matching method had a line table.
        return first;
    }

    /**
     * The command that opens a profiling session in ZendeNo, listening on the given port.
     */
    public static AbstractProfilingCommand create(boolean newWindow, String title, String sourcePath,
            String classPath, String name, String snapshotFile, int port, boolean offline, boolean detached) {
        // The argument list is rebuilt from the captured values each time start calls arguments.
        return new AbstractProfilingCommand() {
            @Override
            protected List<String> arguments() {
                List<String> arguments = new ArrayList<String>();
                arguments.add("--title=" + title);
                // Both paths are passed even when empty, as ServerSession passes them.
                arguments.add("--source-path=" + sourcePath);
                arguments.add("--class-path=" + classPath);
                arguments.add("--name=" + name);
                arguments.add("--port=" + port);
                // Optional flags follow the fixed ones in this order; newWindow and detached true
                // with no snapshot give ... --port=8849 --new-window --detached.
                if (snapshotFile != null) {
                    arguments.add("--snapshot=" + snapshotFile);
                }
                if (newWindow) {
                    arguments.add("--new-window");
                }
                if (offline) {
                    arguments.add("--offline");
                }
                if (detached) {
                    arguments.add("--detached");
                }
                return arguments;
            }
        };
    }
}
