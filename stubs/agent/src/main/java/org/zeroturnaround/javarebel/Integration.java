package org.zeroturnaround.javarebel;

import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;

/**
 * Stand-in for the agent SDK's integration registry: keeps each processor under its class names,
 * and the agent's start runs it when a class of that name loads.
 */
public class Integration {
  private final Map processors = new HashMap();

  public void addIntegrationProcessor(String className, JavassistClassBytecodeProcessor processor) {
    System.out.println("Agent: processor " + processor.getClass().getName() + " registered for " + className);
    processors.put(className, processor);
  }

  public void addIntegrationProcessor(String[] classNames, JavassistClassBytecodeProcessor processor) {
    for (int i = 0; i < classNames.length; i++)
      addIntegrationProcessor(classNames[i], processor);
  }

  /**
   * @return the class's new bytes, or null when no processor is registered for it
   */
  public byte[] process(ClassLoader cl, String className, byte[] bytes) {
    JavassistClassBytecodeProcessor processor = (JavassistClassBytecodeProcessor) processors.get(className);
    return processor == null ? null : processor.process(cl, className, bytes);
  }
}
