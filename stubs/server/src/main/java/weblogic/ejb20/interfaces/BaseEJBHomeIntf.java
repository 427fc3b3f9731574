package weblogic.ejb20.interfaces;

/**
 * Stand-in for the older server layout's home of a deployed bean.
 */
public interface BaseEJBHomeIntf {
}
