package weblogic.ejb.container.deployer;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import weblogic.ejb.container.interfaces.BaseEJBHomeIntf;
import weblogic.ejb.container.interfaces.ClientDrivenBeanInfo;

/**
 * Stand-in for the application server's bean info of a bean with EJB 1.x/2.x interfaces.
 */
public class ClientDrivenBeanInfoImpl extends BeanInfoImpl implements ClientDrivenBeanInfo {
  private final Class home;
  private final Class remote;
  private final Class localHome;
  private final Class local;

  public ClientDrivenBeanInfoImpl(String ejbName, Class beanClass, Class home, Class remote, Class localHome, Class local) {
    super(ejbName, beanClass);
    this.home = home;
    this.remote = remote;
    this.localHome = localHome;
    this.local = local;
  }

  public Class getHomeInterfaceClass() {
    return home;
  }

  public Class getRemoteInterfaceClass() {
    return remote;
  }

  public Class getLocalHomeInterfaceClass() {
    return localHome;
  }

  public Class getLocalInterfaceClass() {
    return local;
  }

  /** Sets up the descriptors of a generated class's methods. */
  public void setMethodDescriptors(BaseEJBHomeIntf home, Class generatedClass, String suffix) {
    setMethodDescriptors(home, generatedClass, generatedClass.getDeclaredMethods(), suffix);
  }

  /**
   * Only logs the call, then builds one descriptor per method and drops each one rather than
   * keeping it.
   */
  public void setMethodDescriptors(BaseEJBHomeIntf home, Class implClass, Method[] methods, String suffix) {
    List names = new ArrayList();
    for (int i = 0; i < methods.length; i++)
      names.add(methods[i].getName());
    System.out.println("Server: " + getEJBName() + ".setMethodDescriptors(" + home + ", " + implClass.getName() + ", " + names + ", " + suffix + ")");
    for (int i = 0; i < methods.length; i++)
      createMethodDescriptor(methods[i], implClass, suffix, home);
  }

  /**
   * This method and assignDefaultTXAttributesIfNecessary only print a trace line in this stub.
   */
  public void initializeMethodInfos() {
    System.out.println("Server: " + getEJBName() + ".initializeMethodInfos()");
  }

  public void assignDefaultTXAttributesIfNecessary() {
    System.out.println("Server: " + getEJBName() + ".assignDefaultTXAttributesIfNecessary()");
  }
}
