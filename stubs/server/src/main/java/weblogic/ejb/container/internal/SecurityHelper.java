package weblogic.ejb.container.internal;

/**
 * Stand-in for the application server's security of a bean's methods.
 */
public class SecurityHelper {
  void deployPolicy(MethodDescriptor md) {
    System.out.println("Server: SecurityHelper.deployPolicy(" + md + ")");
  }
}
