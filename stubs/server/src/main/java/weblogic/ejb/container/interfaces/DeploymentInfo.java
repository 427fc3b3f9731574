/*
 * Only holds the bean infos and jar it is given.
 */
package weblogic.ejb.container.interfaces;

import java.util.Collection;

import weblogic.utils.jars.VirtualJarFile;

/**
 * Stand-in for the application server's deployment of an EJB jar.
 */
public class DeploymentInfo {
  private final Collection beanInfos;
  private final VirtualJarFile virtualJarFile;

  public DeploymentInfo(Collection beanInfos, VirtualJarFile virtualJarFile) {
    this.beanInfos = beanInfos;
    this.virtualJarFile = virtualJarFile;
  }

  public Collection getBeanInfos() {
    return beanInfos;
  }

  public VirtualJarFile getVirtualJarFile() {
    return virtualJarFile;
  }
}
