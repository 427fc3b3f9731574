package weblogic.ejb.container.internal;

/**
 * Stand-in for the application server's run-time services of a bean.
 */
public class RuntimeHelper {
  private SecurityHelper helper = new SecurityHelper();
}
