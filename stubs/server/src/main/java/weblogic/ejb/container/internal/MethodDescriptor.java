package weblogic.ejb.container.internal;

/**
 * Stand-in for the application server's descriptor of a bean method.
 */
public class MethodDescriptor {
  private final String name;

  public MethodDescriptor(String name) {
    this.name = name;
  }

  public String toString() {
    return name;
  }
}
