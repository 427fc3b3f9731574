package org.zeroturnaround.javarebel;

/**
 * Stand-in for the agent SDK's logger: echo always prints, log only with -Dagent.log=true.
 */
public class Logger {
  public boolean isEnabled() {
    return Boolean.getBoolean("agent.log");
  }

  public void log(String message) {
    if (isEnabled())
      System.out.println(message);
  }

  public void echo(String message) {
    System.out.println(message);
  }

  public void errorEcho(Throwable t) {
    t.printStackTrace(System.out);
  }
}
