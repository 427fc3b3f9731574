package weblogic.ejb.container.deployer;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import weblogic.ejb.container.interfaces.Ejb3SessionBeanInfo;

/**
 * Stand-in for the application server's bean info of an EJB 3 session bean: each business
 * interface with the class that implements it.
 */
public class Ejb3SessionBeanInfoImpl extends ClientDrivenBeanInfoImpl implements Ejb3SessionBeanInfo {
  public final Set businessRemoteInterfaces = new HashSet();
  public final Set businessLocalInterfaces = new HashSet();
  public final Map remoteBusinessImplClassMap = new HashMap();
  public final Map localBusinessImplClassMap = new HashMap();

  public Ejb3SessionBeanInfoImpl(String ejbName, Class beanClass) {
    super(ejbName, beanClass, null, null, null, null);
  }

  public Set getBusinessRemotes() {
    return businessRemoteInterfaces;
  }

  public Set getBusinessLocals() {
    return businessLocalInterfaces;
  }

  /** Sets up the descriptors of each business interface's implementation class. */
  public void prepare() {
    System.out.println("Server: " + getEJBName() + ".prepare()");
    for (Iterator it = businessRemoteInterfaces.iterator(); it.hasNext();) {
      Class iface = (Class) it.next();
      setMethodDescriptors(null, (Class) remoteBusinessImplClassMap.get(iface), iface.getMethods(), "Remote");
    }
    for (Iterator it = businessLocalInterfaces.iterator(); it.hasNext();) {
      Class iface = (Class) it.next();
      setMethodDescriptors(null, (Class) localBusinessImplClassMap.get(iface), iface.getMethods(), "Local");
    }
  }
}
