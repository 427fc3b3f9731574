/*
 * Checks the recompile that follows a change to a business interface. Every bean with that
 * interface is generated and rmic'd in one doCompile, against a classpath led by the folder the
 * classes load from. A bean recompiles at most once a second, and a bean skipped at deploy never
 * recompiles.
 */
package org.zeroturnaround.jrebel.weblogic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.zeroturnaround.jrebel.weblogic.Ejbs.*;

import java.io.File;
import java.util.List;

import org.junit.Test;

import weblogic.Server;

public class EJBCompilerCBPTest {

  @Test
  public void aChangedInterfaceRecompilesEveryBeanOfIt() throws Exception {
    final List[] deployed = new List[1];
    // Both beans name Greeter as their remote interface, so one change reaches both.
    String out = capture(() -> deployed[0] = Server.deploy(new String[] {HELLO, WELCOME}));
    assertTrue(out, out.contains("Watching EJB 'Hello'") && out.contains("Watching EJB 'Welcome'"));

    out = recompile(deployed[0], Greeter.class);
    // The loader finds the test classes in target/test-classes, which getClasspath puts ahead of
    // the deployed ejbs.jar.
    String classpath = new File("target/test-classes").getAbsolutePath() + File.pathSeparator + "ejbs.jar";
    assertTrue(out, out.contains("EJBCompiler.doCompile([Hello, Welcome], ejbs.jar) against " + classpath));
    assertTrue(out, out.contains("EjbCodeGenerator.generate(Hello)") && out.contains("EjbCodeGenerator.generate(Welcome)"));
    assertTrue(out, out.contains("EJBCompiler.doRmic([Hello, Welcome])"));
  }

  @Test
  public void aBeanRecompilesAtMostOnceASecond() throws Exception {
    List deployed = Server.deploy(new String[] {"ejb3,Counter," + P + "CounterBean,remote=" + P + "CounterRemote=" + P + "CounterBean,local=" + P + "CounterLocal=" + P + "CounterBean"});
    // Both interfaces change in one check, yet Counter recompiles only once.
    String out = recompile(deployed, CounterRemote.class, CounterLocal.class);
    assertEquals(out, 1, count(out, "Recompiling EJB 'Counter'"));
    // A further change within the same second is not recompiled.
    out = recompile(deployed, CounterLocal.class);
    assertEquals(out, 0, count(out, "Recompiling EJB 'Counter'"));

    // Waiting a second lets the next change through.
    Thread.sleep(1000);
    out = recompile(deployed, CounterLocal.class);
    assertEquals(out, 1, count(out, "Recompiling EJB 'Counter'"));
  }

  @Test
  public void aBeanWithoutInterfacesIsSkipped() throws Exception {
    final List[] deployed = new List[1];
    String out = capture(() -> deployed[0] = Server.deploy(new String[] {ACCOUNT}));
    assertTrue(out, out.contains("Skipped EJB 'Account'"));
    out = recompile(deployed[0], Account.class, AccountHome.class);
    assertFalse(out, out.contains("Recompiling"));
  }
}
