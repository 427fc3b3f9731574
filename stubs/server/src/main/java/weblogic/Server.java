/*
 * Deploys the EJBs described on the command line through the stubbed deployer. Then, for each line
 * read from standard input, it asks the reloader to check every class loaded during deployment.
 * The real server main instead starts a server from its configuration.
 */
package weblogic;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.javarebel.ReloaderFactory;

import weblogic.ejb.container.deployer.ClientDrivenBeanInfoImpl;
import weblogic.ejb.container.deployer.EJBDeployer;
import weblogic.ejb.container.deployer.Ejb3SessionBeanInfoImpl;
import weblogic.ejb.container.interfaces.DeploymentInfo;
import weblogic.utils.jars.VirtualJarFile;

/**
 * Stand-in for the application server's start. It deploys the EJBs named on its command line, then
 * asks the reloader to check the deployed classes each time it reads a line. An EJB is one of
 * <pre>
 *   ejb3,NAME,BEAN_CLASS,remote=INTERFACE=IMPL_CLASS,local=INTERFACE=IMPL_CLASS...
 *   ejb2,NAME,BEAN_CLASS,HOME,REMOTE,GENERATED_CLASS      (ejb20,... for the older layout)
 * </pre>
 */
public class Server {

  public static void main(String[] args) throws Exception {
    List classes = deploy(args);
    BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
    while (in.readLine() != null)
      check(classes);
  }

  /** @return the deployed classes */
  public static List deploy(String[] ejbs) throws Exception {
    List classes = new ArrayList();
    List infos = new ArrayList();
    for (int i = 0; i < ejbs.length; i++) {
      final String[] ejb = ejbs[i].split(",");
      Class bean = load(ejb[2], classes);
      if (ejb[0].equals("ejb3")) {
        Ejb3SessionBeanInfoImpl info = new Ejb3SessionBeanInfoImpl(ejb[1], bean);
        for (int j = 3; j < ejb.length; j++) {
          String[] business = ejb[j].split("=");
          Class iface = load(business[1], classes);
          boolean local = business[0].equals("local");
          (local ? info.businessLocalInterfaces : info.businessRemoteInterfaces).add(iface);
          (local ? info.localBusinessImplClassMap : info.remoteBusinessImplClassMap).put(iface, load(business[2], classes));
        }
        info.prepare();
        infos.add(info);
      }
      else if (ejb[0].equals("ejb20")) {
        weblogic.ejb20.deployer.ClientDrivenBeanInfoImpl info = new weblogic.ejb20.deployer.ClientDrivenBeanInfoImpl(ejb[1], bean, load(ejb[3], classes), load(ejb[4], classes), null, null);
        info.setMethodDescriptors(new weblogic.ejb20.interfaces.BaseEJBHomeIntf() {
          public String toString() { return ejb[1] + "Home"; }
        }, load(ejb[5], classes), "Remote");
        infos.add(info);
      }
      else {
        ClientDrivenBeanInfoImpl info = new ClientDrivenBeanInfoImpl(ejb[1], bean, load(ejb[3], classes), load(ejb[4], classes), null, null);
        info.setMethodDescriptors(new weblogic.ejb.container.interfaces.BaseEJBHomeIntf() {
          public String toString() { return ejb[1] + "Home"; }
        }, load(ejb[5], classes), "Remote");
        infos.add(info);
      }
    }
    new EJBDeployer().deploy(new DeploymentInfo(infos, new VirtualJarFile("ejbs.jar")));
    return classes;
  }

  public static void check(List classes) {
    for (int i = 0; i < classes.size(); i++)
      ReloaderFactory.getInstance().checkAndReload((Class) classes.get(i));
  }

  private static Class load(String name, List classes) throws ClassNotFoundException {
    Class klass = Class.forName(name);
    if (!classes.contains(klass))
      classes.add(klass);
    return klass;
  }
}
