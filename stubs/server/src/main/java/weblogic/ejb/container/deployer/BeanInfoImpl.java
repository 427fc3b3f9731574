/*
 * Builds each descriptor from only the EJB name, method name and suffix, and ignores the impl
 * class and home arguments.
 */
package weblogic.ejb.container.deployer;

import java.lang.reflect.Method;

import weblogic.ejb.container.interfaces.BaseEJBHomeIntf;
import weblogic.ejb.container.interfaces.BeanInfo;
import weblogic.ejb.container.internal.MethodDescriptor;
import weblogic.ejb.container.internal.RuntimeHelper;

/**
 * Stand-in for the application server's bean info, which makes the descriptors of a bean's methods.
 */
public class BeanInfoImpl implements BeanInfo {
  protected RuntimeHelper runtimeHelper = new RuntimeHelper();
  private final String ejbName;
  private final Class beanClass;

  public BeanInfoImpl(String ejbName, Class beanClass) {
    this.ejbName = ejbName;
    this.beanClass = beanClass;
  }

  public Class getBeanClass() {
    return beanClass;
  }

  public String getEJBName() {
    return ejbName;
  }

  public MethodDescriptor createMethodDescriptor(Method method, Class implClass, String suffix, BaseEJBHomeIntf home) {
    return new MethodDescriptor(ejbName + "." + method.getName() + "/" + suffix);
  }
}
