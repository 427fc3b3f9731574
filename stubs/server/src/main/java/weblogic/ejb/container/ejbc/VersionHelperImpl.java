package weblogic.ejb.container.ejbc;

import java.util.HashSet;
import java.util.Set;

import weblogic.utils.jars.VirtualJarFile;

/**
 * Stand-in for the application server's check of a jar's compiled version: a jar compiled once is
 * up to date.
 */
public class VersionHelperImpl {
  private static final Set compiled = new HashSet();

  public boolean needsRecompile(VirtualJarFile jar) {
    return compiled.add(jar.getName());
  }
}
