package weblogic.ejb20.deployer;

import weblogic.ejb20.interfaces.BaseEJBHomeIntf;

/**
 * Stand-in for the older server layout's bean info of a bean with EJB 1.x/2.x interfaces. It
 * reuses the newer layout's bean info; only the home type differs.
 */
public class ClientDrivenBeanInfoImpl extends weblogic.ejb.container.deployer.ClientDrivenBeanInfoImpl {

  public ClientDrivenBeanInfoImpl(String ejbName, Class beanClass, Class home, Class remote, Class localHome, Class local) {
    super(ejbName, beanClass, home, remote, localHome, local);
  }

  public void setMethodDescriptors(BaseEJBHomeIntf home, Class generatedClass, String suffix) {
    System.out.println("Server: " + getEJBName() + ".setMethodDescriptors(" + home + ", " + generatedClass.getName() + ", " + suffix + ")");
  }
}
