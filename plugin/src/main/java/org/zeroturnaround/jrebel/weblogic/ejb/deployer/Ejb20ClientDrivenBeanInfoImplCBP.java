package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

/**
 * Processes the older server layout's ClientDrivenBeanInfoImpl, in weblogic.ejb20.deployer, whose
 * types are in weblogic.ejb20.interfaces.
 */
public class Ejb20ClientDrivenBeanInfoImplCBP extends ClientDrivenBeanInfoImplCBP {
}
