package org.zeroturnaround.javarebel;

/**
 * Stand-in for the agent SDK's listener of class reloads.
 */
public interface ClassEventListener {
  void onClassEvent(int eventType, Class klass);
  int priority();
}
