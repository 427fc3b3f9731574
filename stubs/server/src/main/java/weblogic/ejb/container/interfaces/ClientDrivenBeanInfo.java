package weblogic.ejb.container.interfaces;

/**
 * Stand-in for the application server's description of a bean with EJB 1.x/2.x interfaces.
 */
public interface ClientDrivenBeanInfo extends BeanInfo {
  Class getHomeInterfaceClass();
  Class getRemoteInterfaceClass();
  Class getLocalHomeInterfaceClass();
  Class getLocalInterfaceClass();
}
