package org.zeroturnaround.javarebel.integration.util;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Stand-in for the agent SDK's reloading helpers.
 */
public class ReloaderUtil {

  /**
   * @return the given interfaces with all their super-interfaces
   */
  public static Set withParentInterfaces(Collection interfaces) {
    Set result = new HashSet();
    for (Iterator it = interfaces.iterator(); it.hasNext();) {
      Class iface = (Class) it.next();
      if (result.add(iface))
        result.addAll(withParentInterfaces(Arrays.asList(iface.getInterfaces())));
    }
    return result;
  }

  public static Set withParentInterfaces(Class iface) {
    return withParentInterfaces(Arrays.asList(new Class[] {iface}));
  }
}
