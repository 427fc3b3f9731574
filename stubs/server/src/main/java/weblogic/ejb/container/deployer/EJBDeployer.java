package weblogic.ejb.container.deployer;

import weblogic.ejb.container.ejbc.EJBCompiler;
import weblogic.ejb.container.interfaces.DeploymentInfo;

/**
 * Stand-in for the application server's deployer of an EJB jar: it compiles the jar's beans, then
 * closes the jar.
 */
public class EJBDeployer {
  public void deploy(DeploymentInfo info) throws Exception {
    EJBCompiler compiler = new EJBCompiler();
    compiler.setupEJB(info);
    compiler.doCompile(info.getBeanInfos(), info.getVirtualJarFile());
    compiler.doRmic(info.getBeanInfos());
    info.getVirtualJarFile().close();
  }
}
