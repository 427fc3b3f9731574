package weblogic.ejb.container.interfaces;

import java.util.Set;

/**
 * Stand-in for the application server's description of an EJB 3 session bean.
 */
public interface Ejb3SessionBeanInfo extends ClientDrivenBeanInfo {
  Set getBusinessRemotes();
  Set getBusinessLocals();
}
