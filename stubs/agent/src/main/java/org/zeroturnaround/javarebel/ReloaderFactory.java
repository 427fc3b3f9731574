package org.zeroturnaround.javarebel;

/**
 * Stand-in for the agent SDK's reloader factory.
 */
public class ReloaderFactory {
  private static final Reloader INSTANCE = new Reloader();

  public static Reloader getInstance() {
    return INSTANCE;
  }
}
