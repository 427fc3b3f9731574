package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.ReloadCheckListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;

/**
 * Makes a ClientDrivenBeanInfoImpl a class reload listener and reload check listener that refreshes
 * its method infos when one of the bean's interfaces changes. Subclasses add priority and
 * onClassEvent.
 */
public class BaseClientDrivenBeanInfoImplCBP extends JavassistClassBytecodeProcessor {

  /**
   * The injected methods call getHomeInterfaceClass, initializeMethodInfos and
   * assignDefaultTXAttributesIfNecessary, so the processed class must have them. __beanInterfaces
   * is recomputed on every call and never cached.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // The injected source uses simple names like Set, Logger and ReloaderFactory.
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");

    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    // beforeCheck comes from this interface. Subclasses register the instance per generated class
    // with addReloadCheckListener.
    ctClass.addInterface(cp.get(ReloadCheckListener.class.getName()));

    // Every bean info, an Ejb3SessionBeanInfoImpl among them, listens to class reloads once built.
    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      // insertAfter runs only when a constructor returns normally, so a constructor that throws
      // leaves the object unregistered.
      constructors[i].insertAfter(
        "{" +
        "  ReloaderFactory.getInstance().addClassReloadListener($0);" +
        "  LoggerFactory.getInstance().log(\"Weblogic-EJB: ClientDrivenBeanInfoImpl ClassEventListener registered\");" +
        "}"
      );
    }

    // The bean's home, remote, local home and local interfaces that it has, with their parents
    ctClass.addMethod(
      CtNewMethod.make(
        "private Set __beanInterfaces() {" +
        "  Class[] all = new Class[] {getHomeInterfaceClass(), getRemoteInterfaceClass(), getLocalHomeInterfaceClass(), getLocalInterfaceClass()};" +
        "  Set ifaces = new HashSet();" +
        "  for (int i = 0; i < all.length; i++)" +
        "    if (all[i] != null)" +
        "      ifaces.add(all[i]);" +
        "  return " + ReloaderUtil.class.getName() + ".withParentInterfaces(ifaces);" +
        "}",
        ctClass
      )
    );

    // Before a generated class is checked, the bean's interfaces are checked first
    ctClass.addMethod(
      CtNewMethod.make(
        "public void beforeCheck(ClassLoader cl, String className) {" +
        "  for (Iterator it = __beanInterfaces().iterator(); it.hasNext(); )" +
        "    ReloaderFactory.getInstance().checkAndReload((Class) it.next());" +
        "}",
        ctClass
      )
    );

    // A change to any other class leaves the method infos as they are.
    ctClass.addMethod(
      CtNewMethod.make(
        "public void __updateInterface(Class klass) {" +
        "  if (!__beanInterfaces().contains(klass))" +
        "    return;" +
        "  Logger log = LoggerFactory.getInstance();" +
        "  try {" +
        "    if (log.isEnabled())" +
        "      log.log(\"Weblogic-EJB: Refreshing methods info for '\" + klass.getName() + \"'\");" +
        "    initializeMethodInfos();" +
        "    assignDefaultTXAttributesIfNecessary();" +
        "  }" +
        "  catch (Throwable t) {" +
        "    log.echo(\"JRebel: Could not refresh methods info for '\" + klass.getName() + \"':\");" +
        "    log.errorEcho(t);" +
        "  }" +
        "}",
        ctClass
      )
    );
  }

}
