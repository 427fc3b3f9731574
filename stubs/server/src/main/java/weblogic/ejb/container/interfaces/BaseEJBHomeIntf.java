package weblogic.ejb.container.interfaces;

/**
 * Stand-in for the application server's home of a deployed bean.
 */
public interface BaseEJBHomeIntf {
}
