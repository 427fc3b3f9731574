/*
 * Checks a change to a bean's generated class in both the current layout and the older ejb20
 * layout. The change must make the bean info refresh its method infos and set its method
 * descriptors again, and the bean's interface must be checked before the generated class. Changing
 * only the bean class must do neither.
 */
package org.zeroturnaround.jrebel.weblogic;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.zeroturnaround.jrebel.weblogic.Ejbs.*;

import java.util.List;

import org.junit.BeforeClass;
import org.junit.Test;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.ReloaderFactory;
import org.zeroturnaround.jrebel.weblogic.ejb.deployer.ClientDrivenBeanInfoImplCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.deployer.Ejb20ClientDrivenBeanInfoImplCBP;

import weblogic.Server;

/**
 * Behind the licence check: the test registers the processors that the enterprise licence would.
 */
public class ClientDrivenBeanInfoImplCBPTest {

  @BeforeClass
  public static void register() {
    IntegrationFactory.getInstance().addIntegrationProcessor("weblogic.ejb.container.deployer.ClientDrivenBeanInfoImpl", new ClientDrivenBeanInfoImplCBP());
    IntegrationFactory.getInstance().addIntegrationProcessor("weblogic.ejb20.deployer.ClientDrivenBeanInfoImpl", new Ejb20ClientDrivenBeanInfoImplCBP());
  }

  @Test
  public void aReloadedGeneratedClassIsSetUpAgainInBothLayouts() throws Exception {
    // The ejb20 layout turns 'ejb2,Account,…,AccountEO' into 'ejb20,Account20,…,AccountEO20', so
    // field 1 gives the bean names Account and Account20.
    String[] layouts = {ACCOUNT, ACCOUNT.replace("ejb2,Account,", "ejb20,Account20,").replace("AccountEO", "AccountEO20")};
    Class[] generated = {AccountEO.class, AccountEO20.class};
    for (int i = 0; i < layouts.length; i++) {
      final String layout = layouts[i];
      final String name = layout.split(",")[1];
      final Class eo = generated[i];
      // A one-element array lets the lambda hand out the deployed list.
      final List[] deployed = new List[1];
      String out = capture(() -> deployed[0] = Server.deploy(new String[] {layout}));
      assertTrue(out, out.contains("Registering EJB class '" + eo.getName() + "' (" + name + "Home, Remote)"));

      touch(eo, Account.class);
      out = capture(() -> ReloaderFactory.getInstance().checkAndReload(eo));
      // Account must be reported changed before the generated class, because beforeCheck reloads
      // the bean's interfaces first.
      assertTrue(out, out.indexOf(Account.class.getName() + " changed") < out.indexOf(eo.getName() + " changed"));
      assertTrue(out, out.contains(name + ".initializeMethodInfos()"));
      assertTrue(out, out.contains(name + ".setMethodDescriptors(" + name + "Home, " + eo.getName()));

      // AccountBean is not among the bean's interfaces, so recompiling it alone must leave the
      // method infos and descriptors untouched.
      out = recompile(deployed[0], AccountBean.class);
      assertFalse(out, out.contains(name + ".setMethodDescriptors") || out.contains(name + ".initializeMethodInfos"));
    }
  }
}
