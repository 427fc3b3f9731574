package weblogic.ejb.container.ejbc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import weblogic.ejb.container.interfaces.BeanInfo;
import weblogic.ejb.container.interfaces.DeploymentInfo;
import weblogic.utils.jars.VirtualJarFile;

/**
 * Stand-in for the application server's EJB compiler, which generates and compiles the classes
 * that serve a jar's beans.
 */
public class EJBCompiler {
  private DeploymentInfo activeDeploymentInfo;
  /** What doCompile compiles against: the deployed jar. */
  private String classpath;

  public void setupEJB(DeploymentInfo info) {
    activeDeploymentInfo = info;
    classpath = info.getVirtualJarFile().getName();
    System.out.println("Server: EJBCompiler.setupEJB(" + names(info.getBeanInfos()) + ")");
  }

  public void doCompile(Collection beanInfos, VirtualJarFile jar) throws Exception {
    System.out.println("Server: EJBCompiler.doCompile(" + names(beanInfos) + ", " + jar.getName() + ") against " + classpath);
    // A jar name already seen by an earlier call counts as up to date, so a second deploy of the
    // same jar generates nothing.
    if (!new VersionHelperImpl().needsRecompile(jar)) {
      System.out.println("Server: EJBCompiler: " + jar.getName() + " is up to date");
      return;
    }
    for (Iterator it = beanInfos.iterator(); it.hasNext();)
      new EjbCodeGenerator().generate((BeanInfo) it.next());
  }

  public void doRmic(Collection beanInfos) {
    System.out.println("Server: EJBCompiler.doRmic(" + names(beanInfos) + ")");
  }

  private static List names(Collection beanInfos) {
    List names = new ArrayList();
    for (Iterator it = beanInfos.iterator(); it.hasNext();)
      names.add(((BeanInfo) it.next()).getEJBName());
    return names;
  }
}
