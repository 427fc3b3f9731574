package org.zeroturnaround.jrebel.weblogic.ejb.compiler;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.CtMethod;

/**
 * Changes the classpath that {@code EJBCompiler.doCompile} compiles against.
 */
public class WeblogicEjbClasspathUtil {

  /**
   * Before doCompile runs, the places where the class loader now finds each compiled bean's class
   * and interfaces go in front of its classpath, so a recompile reads the reloaded classes and not
   * those in the deployed jar.
   */
  public static void processClasspath(CtMethod method) throws CannotCompileException {
    // Derived from doCompile's declaring class in the same way as in EJBCompilerCBP, so both refer
    // to the same interfaces package.
    String basePackage = EJBCompilerCBP.getParentPackage(method.getDeclaringClass().getPackageName());
    // Runs before doCompile's own body, so that body sees the widened classpath. $1 is doCompile's
    // first argument, the collection of bean infos.
    method.insertBefore(
      "{" +
      "  Collection classes = new ArrayList();" +
      "  Iterator it = $1.iterator();" +
      "  while (it.hasNext()) {" +
      "    Class beanClass = ((" + basePackage + ".interfaces.BeanInfo) it.next()).getBeanClass();" +
      "    classes.add(beanClass);" +
      "    Collection ifaces = (Collection) " + EJBCompilerCBP.FIELD_BEANCLASS_TO_INTERFACES_MAP + ".get(beanClass);" +
      "    if (ifaces != null)" +
      "      classes.addAll(ifaces);" +
      "  }" +
      "  classpath = " + WeblogicEjbClasspathUtil.class.getName() + ".getClasspath(classes, classpath);" +
      "}"
    );
  }

  /**
   * @return the classpath with the folder or jar where each class's loader finds it now in front,
   *         each place once
   */
  public static String getClasspath(Collection classes, String classpath) throws MalformedURLException {
    List entries = new ArrayList(Arrays.asList(classpath.split(File.pathSeparator)));
    for (Iterator it = classes.iterator(); it.hasNext();) {
      Class klass = (Class) it.next();
      String resource = klass.getName().replace('.', '/') + ".class";
      URL url = klass.getClassLoader().getResource(resource);
      // a folder's URL path ends in /RESOURCE, a jar's in !/RESOURCE after the jar's own URL
      String location = url.getPath().substring(0, url.getPath().length() - resource.length() - 1);
      // Example: for resource com/x/Foo.class, the jar URL path file:/app/b.jar!/com/x/Foo.class
      // leaves file:/app/b.jar!. Dropping the "!" and taking the path gives /app/b.jar.
      if ("jar".equals(url.getProtocol()))
        location = new URL(location.substring(0, location.length() - 1)).getPath();
      // A location already on the classpath keeps its place, even if it sits behind the deployed
      // jar. Only new locations go to the front, so a later class's location precedes an earlier
      // one's.
      if (!entries.contains(location))
        entries.add(0, location);
    }
    return String.join(File.pathSeparator, entries);
  }
}
