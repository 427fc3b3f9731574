package org.zeroturnaround.javarebel;

/**
 * Stand-in for the agent SDK's integration factory.
 */
public class IntegrationFactory {
  private static final Integration INSTANCE = new Integration();

  public static Integration getInstance() {
    return INSTANCE;
  }
}
