package org.zeroturnaround.javarebel;

/**
 * Stand-in for the agent SDK's logger factory.
 */
public class LoggerFactory {
  private static final Logger INSTANCE = new Logger();

  public static Logger getInstance() {
    return INSTANCE;
  }
}
