package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.expr.ExprEditor;
import org.zeroturnaround.bundled.javassist.expr.MethodCall;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Processes the server's EJBDeployer.
 */
public class EJBDeployerCBP extends JavassistClassBytecodeProcessor {

  /**
   * The deployer closes the deployment's jar once the jar is deployed, but the recompile that the
   * EJBCompiler starts on an interface change compiles that jar again, so the jar is left open.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // instrument visits every method call in every method and constructor of the class.
    ctClass.instrument(new ExprEditor() {
      public void edit(MethodCall m) throws CannotCompileException {
        // Matching uses the class named at the call site. The replacement only logs, so close is
        // never called from EJBDeployer.
        if (m.getClassName().equals("weblogic.utils.jars.VirtualJarFile") && m.getMethodName().equals("close"))
          m.replace("org.zeroturnaround.javarebel.LoggerFactory.getInstance().log(\"Weblogic-EJB: EJBDeployer: Keeping '\" + $0.getName() + \"' open for recompiles\");");
      }
    });
  }
}
