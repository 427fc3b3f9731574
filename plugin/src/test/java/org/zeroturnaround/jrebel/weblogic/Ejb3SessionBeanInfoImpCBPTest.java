/*
 * Checks that an EJB 3 bean's remote and local interface–implementation pairs are registered at
 * deploy. It also checks that reloading an implementation refreshes the method infos before
 * setting its descriptors again.
 */
package org.zeroturnaround.jrebel.weblogic;

import static org.junit.Assert.assertTrue;
import static org.zeroturnaround.jrebel.weblogic.Ejbs.*;

import org.junit.Test;
import org.zeroturnaround.javarebel.ReloaderFactory;

import weblogic.Server;

public class Ejb3SessionBeanInfoImpCBPTest {

  @Test
  public void aReloadedImplementationIsSetUpAgainAfterItsInterface() throws Exception {
    String out = capture(() -> Server.deploy(new String[] {HELLO}));
    assertTrue(out, out.contains("Registering remote EJB '" + Greeter.class.getName() + "' and '" + HelloGreeter.class.getName() + "'"));
    assertTrue(out, out.contains("Registering local EJB '" + GreeterLocal.class.getName() + "' and '" + HelloGreeterLocal.class.getName() + "'"));

    // Named, the parent of GreeterLocal, is among the interfaces that beforeCheck checks, so its
    // change starts the refresh; the descriptor list [name] is its one method.
    touch(HelloGreeterLocal.class, Named.class);
    out = capture(() -> ReloaderFactory.getInstance().checkAndReload(HelloGreeterLocal.class));
    int refreshed = out.indexOf("Hello.initializeMethodInfos()");
    int setUp = out.indexOf("Hello.setMethodDescriptors(null, " + HelloGreeterLocal.class.getName() + ", [name], Local)");
    assertTrue(out, refreshed >= 0 && setUp > refreshed);
    assertTrue(out, out.contains("Hello.assignDefaultTXAttributesIfNecessary()"));
  }
}
