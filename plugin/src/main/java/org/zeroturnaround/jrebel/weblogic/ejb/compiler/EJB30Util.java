package org.zeroturnaround.jrebel.weblogic.ejb.compiler;

import java.util.Collection;
import java.util.Set;

/**
 * EJB 3 helper for the code injected into {@code EJBCompiler.setupEJB}. That code runs on every
 * server, also one without EJB 3 classes, so the server's EJB 3 types are reached by reflection only.
 */
public class EJB30Util {

  private static final String EJB3_SESSION_BEAN_INFO = "weblogic.ejb.container.interfaces.Ejb3SessionBeanInfo";

  /**
   * Adds the remote and local business interfaces of an EJB 3 session bean to the set; any other
   * bean info adds nothing.
   */
  public static void addInterfaces(Set ifaces, Object info) throws Exception {
    Class ejb3;
    try {
      // The type is looked up through the bean info's own class loader and is not initialized.
      // Where that loader cannot see the type, the set is left unchanged.
      ejb3 = Class.forName(EJB3_SESSION_BEAN_INFO, false, info.getClass().getClassLoader());
    }
    catch (ClassNotFoundException e) {
      return;
    }
    if (ejb3.isInstance(info)) {
      // Remotes are added before locals. Because the target is a Set, an interface in both lists
      // appears only once.
      ifaces.addAll((Collection) ejb3.getMethod("getBusinessRemotes").invoke(info));
      ifaces.addAll((Collection) ejb3.getMethod("getBusinessLocals").invoke(info));
    }
  }
}
