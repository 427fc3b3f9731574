/*
 * Checks that setting a bean's method descriptors deploys a policy per method, printed as
 * deployPolicy(Bean.method/Kind). One test deploys Hello and checks it again after a change. The
 * other uses reflection to take the helper out of a ClientDrivenBeanInfoImpl's runtimeHelper and
 * then put it back.
 */
package org.zeroturnaround.jrebel.weblogic;

import static org.junit.Assert.assertTrue;
import static org.zeroturnaround.jrebel.weblogic.Ejbs.*;

import java.lang.reflect.Field;

import org.junit.Test;

import weblogic.Server;
import weblogic.ejb.container.deployer.BeanInfoImpl;
import weblogic.ejb.container.deployer.ClientDrivenBeanInfoImpl;

public class BeanInfoImplCBPTest {

  @Test
  public void everyDescriptorMadeGetsItsPolicyDeployed() throws Exception {
    String out = capture(() -> Server.deploy(new String[] {HELLO}));
    assertTrue(out, out.contains("deployPolicy(Hello.greet/Remote)") && out.contains("deployPolicy(Hello.name/Local)"));
    // After HelloGreeter's class file is touched, the check must deploy the greet policy again.
    out = recompile(java.util.Arrays.asList(HelloGreeter.class), HelloGreeter.class);
    assertTrue(out, out.contains("deployPolicy(Hello.greet/Remote)"));
  }

  @Test
  public void withoutAHelperNothingIsDeployedUntilOneIsSet() throws Exception {
    final ClientDrivenBeanInfoImpl info = new ClientDrivenBeanInfoImpl("Account", AccountBean.class, AccountHome.class, Account.class, null, null);
    Field runtimeHelper = BeanInfoImpl.class.getDeclaredField("runtimeHelper");
    runtimeHelper.setAccessible(true);
    Field helper = runtimeHelper.getType().getDeclaredField("helper");
    helper.setAccessible(true);
    // Kept so the same helper can be put back at the second step.
    Object securityHelper = helper.get(runtimeHelper.get(info));
    helper.set(runtimeHelper.get(info), null);
    String out = capture(() -> info.setMethodDescriptors(null, AccountEO.class, "Remote"));
    assertTrue(out, out.contains("Account.setMethodDescriptors") && !out.contains("deployPolicy"));

    helper.set(runtimeHelper.get(info), securityHelper);
    out = capture(() -> info.setMethodDescriptors(null, AccountEO.class, "Remote"));
    assertTrue(out, out.contains("deployPolicy(Account.balance/Remote)"));

    final ClientDrivenBeanInfoImpl broken = new ClientDrivenBeanInfoImpl("Broken", AccountBean.class, AccountHome.class, Account.class, null, null);
    // Here the runtimeHelper itself is null. The NullPointerException shows up in the printed
    // output, so it is caught and printed rather than thrown out of capture.
    runtimeHelper.set(broken, null);
    out = capture(() -> broken.setMethodDescriptors(null, AccountEO.class, "Remote"));
    assertTrue(out, out.contains("NullPointerException") && !out.contains("deployPolicy"));
  }
}
