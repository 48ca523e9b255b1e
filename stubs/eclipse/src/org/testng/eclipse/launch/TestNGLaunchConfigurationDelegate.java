// Stand-in for TestNG for Eclipse, which no registry serves: its launch delegate runs the
// configuration's main class as a Java application launch does.
package org.testng.eclipse.launch;

import org.eclipse.jdt.launching.JavaLaunchDelegate;

public class TestNGLaunchConfigurationDelegate extends JavaLaunchDelegate {
}
