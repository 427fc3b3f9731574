package weblogic.ejb.container.ejbc;

import java.util.HashSet;
import java.util.Set;

import weblogic.ejb.container.interfaces.BeanInfo;

/**
 * Stand-in for the application server's generator of the classes that serve a bean: the output of
 * a bean generated once is up to date.
 */
public class EjbCodeGenerator {
  private static final Set generated = new HashSet();

  public void generate(BeanInfo info) {
    if (isUpToDate(info))
      System.out.println("Server: EjbCodeGenerator: " + info.getEJBName() + " is up to date");
    else
      System.out.println("Server: EjbCodeGenerator.generate(" + info.getEJBName() + ")");
  }

  protected boolean isUpToDate(BeanInfo info) {
    return !generated.add(info.getEJBName());
  }
}
