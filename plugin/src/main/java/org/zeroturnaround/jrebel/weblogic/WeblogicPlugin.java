/*
 * Registers bytecode processors for WebLogic's EJB compiler and deployer classes so that EJB
 * interfaces can be reloaded. preinit picks which EJB generations to support from the license
 * edition and from whether an EJB 3 marker class is visible. It then registers processors by class
 * name with the shared Integration instance. checkDependencies gates the whole plugin on a
 * WebLogic class being reachable and on the plugin being loaded by the system class loader. The
 * other methods return fixed metadata.
 */
package org.zeroturnaround.jrebel.weblogic;

import org.zeroturnaround.javarebel.ClassResourceSource;
import org.zeroturnaround.javarebel.Integration;
import org.zeroturnaround.javarebel.IntegrationFactory;
import org.zeroturnaround.javarebel.LicensingFactory;
import org.zeroturnaround.javarebel.Logger;
import org.zeroturnaround.javarebel.LoggerFactory;
import org.zeroturnaround.javarebel.Plugin;
import org.zeroturnaround.jrebel.weblogic.ejb.compiler.EJBCompilerCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.compiler.EjbCodeGeneratorCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.compiler.VersionHelperCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.deployer.BeanInfoImplCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.deployer.ClientDrivenBeanInfoImplCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.deployer.EJBDeployerCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.deployer.Ejb20ClientDrivenBeanInfoImplCBP;
import org.zeroturnaround.jrebel.weblogic.ejb.deployer.Ejb3SessionBeanInfoImpCBP;

/**
 * Plugin for Weblogic.
 * <p>
 *  Supports:
 *  <ul>
 *    <li> EJB 1.x, 2.x reloading</li>
 *    <li> EJB 3.x reloading</li>
 *  </ul>
 * </p>
 */
public class WeblogicPlugin implements Plugin {

  /**
   * Initializes EJB reloading.
   */
  public void preinit() {
    Integration integration = IntegrationFactory.getInstance();
    Logger log = LoggerFactory.getInstance();
    // EJB 1.x and 2.x support is tied to the enterprise license; this flag also decides below
    // whether the client-driven bean info processors are registered.
    boolean enableEJB12 = LicensingFactory.getInstance().isEnterprise();
    log.log("Weblogic-EJB: Enable EJB 1.x, 2.x support: " + enableEJB12);

    ClassLoader cl = WeblogicPlugin.class.getClassLoader();
    // EJB 3 is detected by asking the plugin's own class loader for the class file as a resource,
    // which finds it without loading or initializing the class.
    boolean enableEJB3 = cl.getResource("weblogic/ejb/container/interfaces/Ejb3SessionBeanInfo.class") != null;
    log.log("Weblogic-EJB: Enable EJB 3.x support: " + enableEJB3);
    // When neither flag is set, no processor at all is registered and WebLogic classes are left
    // untouched.
    if (!enableEJB12 && !enableEJB3) return;

    // ejb.compiler
    integration.addIntegrationProcessor(new String[] {"weblogic.ejb20.ejbc.EJBCompiler",
                                                      "weblogic.ejb.container.ejbc.EJBCompiler"},
                                        new EJBCompilerCBP());
    // Each name array covers both the older ejb20 package layout and the newer ejb.container
    // layout, so one processor serves either WebLogic generation.
    integration.addIntegrationProcessor(new String[] {"weblogic.ejb20.ejbc.VersionHelper",
                                                      "weblogic.ejb.container.ejbc.VersionHelperImpl"},
                                        new VersionHelperCBP());
    integration.addIntegrationProcessor("weblogic.ejb.container.ejbc.EjbCodeGenerator", new EjbCodeGeneratorCBP());
    // ejb.deployer
    integration.addIntegrationProcessor(new String[] {"weblogic.ejb20.deployer.EJBDeployer",
                                                      "weblogic.ejb.container.deployer.EJBDeployer"},
                                        new EJBDeployerCBP());
    // Only the two client-driven bean info processors depend on the license flag; the compiler and
    // deployer processors above are registered whenever either flag is set.
    if (enableEJB12) {
      integration.addIntegrationProcessor("weblogic.ejb20.deployer.ClientDrivenBeanInfoImpl", new Ejb20ClientDrivenBeanInfoImplCBP());
      integration.addIntegrationProcessor("weblogic.ejb.container.deployer.ClientDrivenBeanInfoImpl", new ClientDrivenBeanInfoImplCBP());
    }
    // These two processors are registered whenever execution gets past the early return, including
    // when only the EJB 1.x/2.x flag is true.
    integration.addIntegrationProcessor("weblogic.ejb.container.deployer.Ejb3SessionBeanInfoImpl", new Ejb3SessionBeanInfoImpCBP());
    integration.addIntegrationProcessor("weblogic.ejb.container.deployer.BeanInfoImpl", new BeanInfoImplCBP());
  }

  /*
   * (non-Javadoc)
   * @see org.zeroturnaround.javarebel.Plugin#checkDependencies(java.lang.ClassLoader,
   *      org.zeroturnaround.javarebel.ClassResourceSource)
   */
  /**
   * We need Weblogic.
   * @param cl Plugin's classloader
   * @param crs Plugin's resource source
   * @return True if running on Weblogic and we are on system classpath.
   */
  public boolean checkDependencies(ClassLoader cl, ClassResourceSource crs) {
    // Both conditions must hold: the WebLogic class must be visible, and the loader must be the
    // system class loader itself. A child loader that can see WebLogic still yields false.
    return cl.getResource("weblogic/appc.class") != null && cl.equals(ClassLoader.getSystemClassLoader());
  }

  /*
   * (non-Javadoc)
   * @see org.zeroturnaround.javarebel.Plugin#getDescription()
   */
  /**
   * @return plugin description
   */
  public String getDescription() {
    return "Supports adding new methods to EJB interfaces.";
  }

  /*
   * (non-Javadoc)
   * @see org.zeroturnaround.javarebel.Plugin#getId()
   */
  /**
   * @return plugin id
   */
  public String getId() {
    return "weblogic_plugin";
  }

  /*
   * (non-Javadoc)
   * @see org.zeroturnaround.javarebel.Plugin#getName()
   */
  /**
   * @return plugin name
   */
  public String getName() {
    return "Weblogic Plugin";
  }

  /*
   * (non-Javadoc)
   * @see org.zeroturnaround.javarebel.Plugin#getAuthor()
   */
  /**
   * @return plugin author
   */
  public String getAuthor() {
    // No author or website is given, so both getters return null.
    return null;
  }

  /*
   * (non-Javadoc)
   * @see org.zeroturnaround.javarebel.Plugin#getWebsite()
   */
  /**
   * @return plugin author's website
   */
  public String getWebsite() {
    return null;
  }

}
