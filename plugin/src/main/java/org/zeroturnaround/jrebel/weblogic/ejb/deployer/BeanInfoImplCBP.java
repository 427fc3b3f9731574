/*
 * Rewrites the bean info class with Javassist so that, right after each method descriptor is
 * created, the security policy for that descriptor is deployed through the server's security
 * helper. The helper is read by reflection from the private helper field of the instance's
 * runtimeHelper, and its deployPolicy method is looked up by reflection as well. Both are cached
 * in two injected instance fields and reused on later calls. Any failure inside the injected try
 * block is logged and swallowed, so descriptor creation still returns its normal result.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

public class BeanInfoImplCBP extends JavassistClassBytecodeProcessor {

  private static final String FIELD_SECURITY_HELPER               = "__securityhelper";

  /**
   * Null means the lookup has not yet succeeded, and it stays null while the helper read from
   * runtimeHelper is null, so the lookup is retried on each later descriptor creation until a
   * helper is found.
   */
  private static final String FIELD_SECURITY_HELPER_DEPLOY_METHOD = "__deploymethod";

  /**
   * Processes BeanInfoImpl: every method descriptor created by <code>createMethodDescriptor</code>
   * also gets its security policy deployed through the runtime helper's SecurityHelper.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // Javassist compiles injected source against the pool's imports, which lets Field, Method,
    // Logger and LoggerFactory be written without packages in the code below.
    cp.importPackage("java.lang.reflect");
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");

    ctClass.addField(CtField.make("private Object " + FIELD_SECURITY_HELPER + ";", ctClass));
    ctClass.addField(CtField.make("private Method " + FIELD_SECURITY_HELPER_DEPLOY_METHOD + ";", ctClass));

    // insertAfter runs on normal return, with $_ bound to the returned descriptor and $1 to $4
    // bound to the call's arguments. The cached Method is tested rather than the helper because it
    // is the last of the two fields to be set.
    ctClass.getDeclaredMethod("createMethodDescriptor").insertAfter(
      "{" +
      "  weblogic.ejb.container.internal.MethodDescriptor md = $_;" +
      "  Logger log = LoggerFactory.getInstance();" +
      "  try {" +
      "    if (log.isEnabled())" +
      "      log.log(\"Weblogic-EJB: BeanInfoImpl.createMethodDescriptor(\" + $1 + \", \" + $2 + \", \" + $3 + \", \" + $4 + \") = \" + md);" +
      "    if (" + FIELD_SECURITY_HELPER_DEPLOY_METHOD + " == null) {" +
      "      Field f = weblogic.ejb.container.internal.RuntimeHelper.class.getDeclaredField(\"helper\");" +
      "      f.setAccessible(true);" +
      "      Object securityHelper = f.get(this.runtimeHelper);" +
      "      if (securityHelper != null) {" +
      "        " + FIELD_SECURITY_HELPER + " = securityHelper;" +
      "        if (log.isEnabled())" +
      "          log.log(\"Weblogic-EJB: BeanInfoImpl: Found SecurityHelper: \" + securityHelper);" +
      "        Method m = weblogic.ejb.container.internal.SecurityHelper.class.getDeclaredMethod(\"deployPolicy\", new Class[]{weblogic.ejb.container.internal.MethodDescriptor.class});" +
      "        if (m != null) {" +
      "          m.setAccessible(true);" +
      "          " + FIELD_SECURITY_HELPER_DEPLOY_METHOD + " = m;" +
      "          if (log.isEnabled())" +
      "            log.log(\"Weblogic-EJB: BeanInfoImpl: Found Method: \" + m);" +
      "        }" +
      "      }" +
      "    }" +
      "    if (" + FIELD_SECURITY_HELPER_DEPLOY_METHOD + " != null) {" +
      "      if (log.isEnabled())" +
      "        log.log(\"Weblogic-EJB: Invoking SecurityHelper.deployPolicy(\" + md + \")\");" +
      "      " + FIELD_SECURITY_HELPER_DEPLOY_METHOD + ".invoke(" + FIELD_SECURITY_HELPER + ", new Object[]{md});" +
      "    }" +
      "  }" +
      "  catch (Throwable t) {" +
      "    log.errorEcho(t);" +
      "  }" +
      "}"
    );

  }

}
