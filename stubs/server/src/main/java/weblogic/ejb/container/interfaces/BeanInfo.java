package weblogic.ejb.container.interfaces;

/**
 * Stand-in for the application server's description of a deployed bean.
 */
public interface BeanInfo {
  Class getBeanClass();
  String getEJBName();
}
