package org.zeroturnaround.javarebel;

/**
 * Stand-in for the agent SDK's licence check. It always refuses the enterprise tier; nothing
 * changes that.
 */
public class LicensingFactory {
  private static final LicensingFactory INSTANCE = new LicensingFactory();

  public static LicensingFactory getInstance() {
    return INSTANCE;
  }

  public boolean isEnterprise() {
    return false;
  }
}
