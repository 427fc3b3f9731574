package org.zeroturnaround.javarebel;

/**
 * Stand-in for the agent SDK's listener that runs before a class is checked for changes.
 */
public interface ReloadCheckListener {
  void beforeCheck(ClassLoader cl, String className);
}
