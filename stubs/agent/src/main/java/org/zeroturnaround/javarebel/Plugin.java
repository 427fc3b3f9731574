package org.zeroturnaround.javarebel;

/**
 * Stand-in for the agent SDK's plug-in type: what the agent's start creates, checks and initializes.
 */
public interface Plugin {
  void preinit();
  boolean checkDependencies(ClassLoader cl, ClassResourceSource crs);
  String getId();
  String getName();
  String getDescription();
  String getAuthor();
  String getWebsite();
}
