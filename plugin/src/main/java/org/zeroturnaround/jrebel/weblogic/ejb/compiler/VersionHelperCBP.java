package org.zeroturnaround.jrebel.weblogic.ejb.compiler;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Processes the server's VersionHelper, which tells whether a deployed jar needs compiling.
 */
public class VersionHelperCBP extends JavassistClassBytecodeProcessor {

  /**
   * A recompile after an interface change leaves the deployed jar as it was, so its compiled version
   * would count as up to date and doCompile would compile nothing. The jar always needs compiling.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // setBody replaces the whole method, so its arguments are ignored and no version comparison
    // runs.
    ctClass.getDeclaredMethod("needsRecompile").setBody("{ return true; }");
  }
}
