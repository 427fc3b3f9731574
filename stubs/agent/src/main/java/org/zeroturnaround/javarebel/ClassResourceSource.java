package org.zeroturnaround.javarebel;

/**
 * Stand-in for the agent SDK's source of a plug-in's class resources; the plug-in calls none of its
 * members.
 */
public interface ClassResourceSource {
}
