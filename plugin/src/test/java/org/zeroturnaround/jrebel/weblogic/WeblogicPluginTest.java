/*
 * Starts weblogic.Server in a fresh JVM under the agent with this plug-in and reads its output. It
 * checks the plug-in's description and settings, which processors it registers, and that the agent
 * stops before preinit when dependencies are missing. It also calls checkDependencies directly
 * with two class loaders.
 */
package org.zeroturnaround.jrebel.weblogic;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

import org.junit.Test;

public class WeblogicPluginTest {

  /** @return what the README's start command prints with the given class path */
  private static String start(String classpath) throws Exception {
    // -Dagent.log=true makes Logger.log print as well as echo.
    Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java",
        "-javaagent:" + System.getProperty("agent.jar") + "=" + WeblogicPlugin.class.getName(), "-Dagent.log=true",
        "-cp", classpath, "weblogic.Server").redirectErrorStream(true).start();
    // Closing stdin keeps the child from waiting on input.
    process.getOutputStream().close();
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    InputStream in = process.getInputStream();
    // All output is read before waitFor, so the child cannot block on a full pipe.
    for (int b; (b = in.read()) != -1;)
      out.write(b);
    process.waitFor();
    return out.toString();
  }

  @Test
  public void theAgentLoadsThePluginThatRegistersItsProcessors() throws Exception {
    String out = start(new File("target/classes") + File.pathSeparator + System.getProperty("server.jar"));
    assertTrue(out, out.contains("weblogic_plugin: Weblogic Plugin: Supports adding new methods to EJB interfaces."));
    assertTrue(out, out.contains("checkDependencies: true"));
    assertTrue(out, out.contains("Enable EJB 1.x, 2.x support: false"));
    assertTrue(out, out.contains("Enable EJB 3.x support: true"));
    assertTrue(out, out.contains("EJBCompilerCBP registered for weblogic.ejb.container.ejbc.EJBCompiler"));
    assertTrue(out, out.contains("BeanInfoImplCBP registered for weblogic.ejb.container.deployer.BeanInfoImpl"));
    // With EJB 1.x, 2.x support off, no processor may be registered for ClientDrivenBeanInfoImpl.
    assertFalse(out, out.contains("registered for weblogic.ejb.container.deployer.ClientDrivenBeanInfoImpl"));
  }

  @Test
  public void withoutTheServerOrOffTheSystemClassLoaderTheDependenciesAreMissing() throws Exception {
    String out = start(new File("target/classes").getPath());
    assertTrue(out, out.contains("checkDependencies: false"));
    // The agent returns after a false check, so preinit is never printed.
    assertFalse(out, out.contains("preinit"));

    URLClassLoader server = new URLClassLoader(new URL[] {new File(System.getProperty("server.jar")).toURI().toURL()});
    // A loader holding only the server jar must fail the check, while the system loader must pass
    // it.
    assertFalse(new WeblogicPlugin().checkDependencies(server, null));
    assertTrue(new WeblogicPlugin().checkDependencies(ClassLoader.getSystemClassLoader(), null));
  }
}
