package org.zeroturnaround.javarebel.integration.support;

import java.io.ByteArrayInputStream;

import javassist.ClassPool;
import javassist.CtClass;
import javassist.LoaderClassPath;

import org.zeroturnaround.javarebel.LoggerFactory;

/**
 * Stand-in for the agent SDK's base of Javassist processors. Javassist is relocated into
 * org.zeroturnaround.bundled.javassist when this jar is built.
 */
public abstract class JavassistClassBytecodeProcessor {

  public abstract void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception;

  /**
   * @return the class's bytes as the processor changed them, or the bytes given when it failed
   */
  public byte[] process(ClassLoader cl, String className, byte[] bytes) {
    try {
      ClassPool cp = new ClassPool();
      cp.appendClassPath(new LoaderClassPath(cl));
      cp.appendSystemPath();
      CtClass ctClass = cp.makeClass(new ByteArrayInputStream(bytes));
      process(cp, cl, ctClass);
      System.out.println("Agent: " + getClass().getName() + " processed " + className);
      return ctClass.toBytecode();
    }
    catch (Throwable t) {
      LoggerFactory.getInstance().errorEcho(t);
      return bytes;
    }
  }
}
