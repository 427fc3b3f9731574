/*
 * Rewrites WebLogic's EJB compiler class with Javassist so that each compiler instance listens for
 * class reloads and recompiles the beans affected by a reloaded interface. A constructor hook
 * registers the instance with the reloader. A hook after setupEJB fills two weak maps: bean class
 * to its interfaces, and interface to the bean infos that use it. The injected onClassEvent looks
 * up the reloaded class in the interface map and throttles each bean class through a third map of
 * timestamps. For each bean that passes, it reloads the bean class and its interfaces, then calls
 * doCompile and doRmic on those beans.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.compiler;

import org.zeroturnaround.bundled.javassist.CannotCompileException;
import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.bundled.javassist.NotFoundException;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.LicensingFactory;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;

/**
 * Integrates reloading into Weblogic's {@code EJBCompiler}.
 */
public class EJBCompilerCBP extends JavassistClassBytecodeProcessor {
  /**
   * Throttle window in milliseconds. For example, if a bean was last checked at t=5000 ms, an
   * event at 5600 ms gives 600 < 1000 and is skipped, while an event at 6200 ms gives 1200 and the
   * bean is recompiled.
   */
  private static final int CHECK_RELOAD_PERIOD = 1000; // 1sec
  /**
   * Keyed by bean class; each value is the interface set built in setupEJB. Package-private,
   * unlike the other two names.
   */
  static final String FIELD_BEANCLASS_TO_INTERFACES_MAP = "__interfaces";
  /**
   * Keyed by interface class; each value is an ArrayList of BeanInfo objects, because several
   * beans can share one interface.
   */
  private static final String FIELD_INTERFACE_TO_BEANINFOS_MAP = "__beanInfos";
  /**
   * Keyed by bean class; each value is a Long holding the time in milliseconds of the last check,
   * read by __checkBean.
   */
  private static final String FIELD_BEANCLASS_TO_LASTCOMPILED_MAP = "__lastCompiled";

  /*
   * (non-Javadoc)
   * @see org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor#process(org.zeroturnaround.bundled.javassist.ClassPool, java.lang.ClassLoader,
   *      org.zeroturnaround.bundled.javassist.CtClass)
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {
    // Drops the last package segment. For example, weblogic.ejb.container.ejbc becomes
    // weblogic.ejb.container, so the injected source refers to
    // weblogic.ejb.container.interfaces.BeanInfo and works for either registered compiler package.
    String basePackage = getParentPackage(ctClass.getPackageName());

    // add javarebel-base package
    cp.importPackage("java.util");
    // Imports into the ClassPool let the injected source use short names such as Map, WeakHashMap,
    // ReloaderFactory and LoggerFactory. Helpers from other packages are written out with full
    // class names instead.
    cp.importPackage("org.zeroturnaround.javarebel");
    // add and implement ClassEventListener
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    // add fields

    ctClass.addField(CtField.make("private Map " + FIELD_BEANCLASS_TO_INTERFACES_MAP + " = new WeakHashMap();", ctClass));
    // With WeakHashMap, the class keys do not by themselves keep bean or interface classes
    // reachable.
    ctClass.addField(CtField.make("private Map " + FIELD_INTERFACE_TO_BEANINFOS_MAP + " = new WeakHashMap();", ctClass));
    ctClass.addField(CtField.make("private Map " + FIELD_BEANCLASS_TO_LASTCOMPILED_MAP + " = new WeakHashMap();", ctClass));

    // The fields and __addNotNull must exist before the source that names them is compiled.
    // Javassist resolves names at compile time, so the order of these steps matters.
    registerClassReloadListener(ctClass);
    registerEJBs(ctClass, basePackage);
    // doCompile must be declared directly on this class; getDeclaredMethod throws
    // NotFoundException otherwise, which aborts the whole process call.
    WeblogicEjbClasspathUtil.processClasspath(ctClass.getDeclaredMethod("doCompile"));
    implementClassEventListener(ctClass, basePackage);
  }

  private void registerClassReloadListener(CtClass ctClass) throws CannotCompileException, NotFoundException {
    // register the compiler as a class reload listener
    CtConstructor[] constructors = ctClass.getDeclaredConstructors();
    for (int i = 0; i < constructors.length; i++) {
      CtConstructor constructor = constructors[i];
      // hook the only constructor, or else the two-argument ones
      if (constructors.length == 1 || constructor.getParameterTypes().length == 2) {
        // In Javassist source, $0 is this, so the compiler instance itself becomes the listener.
        // The inserted code runs only when the constructor returns normally.
        constructor.insertAfter("{"
                                + "  ReloaderFactory.getInstance().addClassReloadListener($0);"
                                + "  LoggerFactory.getInstance().log(\"Weblogic-EJB: EJBCompiler ClassEventListener registered\");"
                                + "}");
      }
    }
  }

  private void registerEJBs(CtClass ctClass, String basePackage) throws CannotCompileException, NotFoundException {
    String METHOD_ADD_NOT_NULL = "__addNotNull";

    // Lets the interface getters below return null for views a bean does not have, such as a
    // missing local home, without adding null to the set.
    ctClass.addMethod(CtNewMethod.make("private void " + METHOD_ADD_NOT_NULL + "(Collection collection, Object element) {"
                                       + "  if (element != null)"
                                       + "    collection.add(element);"
                                       + "}", ctClass));

    // The hook runs after setupEJB returns normally and reads activeDeploymentInfo, so it sees the
    // bean infos of the deployment just set up.
    CtMethod method = ctClass.getDeclaredMethod("setupEJB");
    StringBuffer buf = new StringBuffer();
    buf.append("{");
    buf.append("  Logger log = LoggerFactory.getInstance();");
    buf.append("  try {");
    buf.append("    Collection infos = this.activeDeploymentInfo.getBeanInfos();");
    buf.append("    Iterator it = infos.iterator();");
    buf.append("    while (it.hasNext()) {");
    buf.append("      ").append(basePackage).append(".interfaces.BeanInfo info = (").append(basePackage).append(".interfaces.BeanInfo) it.next();");
    buf.append("      Set ifaces = new HashSet();");
    // The license is checked when the class is rewritten, not at run time, so the client-driven
    // interface block is either compiled in or absent for the life of the class.
    if (LicensingFactory.getInstance().isEnterprise()) {
	    buf.append("      if (info instanceof ").append(basePackage).append(".interfaces.ClientDrivenBeanInfo) {");
	    buf.append("        ").append(basePackage).append(".interfaces.ClientDrivenBeanInfo cdbi = (").append(basePackage).append(".interfaces.ClientDrivenBeanInfo) info;");
	    buf.append("        ").append(METHOD_ADD_NOT_NULL).append("(ifaces, cdbi.getRemoteInterfaceClass());");
	    buf.append("        ").append(METHOD_ADD_NOT_NULL).append("(ifaces, cdbi.getHomeInterfaceClass());");
	    buf.append("        ").append(METHOD_ADD_NOT_NULL).append("(ifaces, cdbi.getLocalInterfaceClass());");
	    buf.append("        ").append(METHOD_ADD_NOT_NULL).append("(ifaces, cdbi.getLocalHomeInterfaceClass());");
	    buf.append("      }");
    }
    buf.append("      ").append(EJB30Util.class.getName()).append(".addInterfaces(ifaces, info);");
    // ifaces is replaced by the helper's result, and that result is what gets stored and iterated
    // below.
    buf.append("      ifaces = ").append(ReloaderUtil.class.getName()).append(".withParentInterfaces(ifaces);");
    // Beans that end up with no interfaces are not tracked at all and are only logged as skipped.
    buf.append("      if (!ifaces.isEmpty()) {");
    buf.append("        ").append(FIELD_BEANCLASS_TO_INTERFACES_MAP).append(".put(info.getBeanClass(), ifaces);");
    buf.append("        Iterator ifaceIt = ifaces.iterator();");
    buf.append("        while (ifaceIt.hasNext()) {");
    buf.append("          Class iface = (Class) ifaceIt.next();");
    buf.append("          Collection ifaceInfos = (Collection) ").append(FIELD_INTERFACE_TO_BEANINFOS_MAP).append(".get(iface);");
    buf.append("          if (ifaceInfos == null) {");
    buf.append("            ifaceInfos = new ArrayList();");
    buf.append("            ").append(FIELD_INTERFACE_TO_BEANINFOS_MAP).append(".put(iface, ifaceInfos);");
    buf.append("          }");
    buf.append("          ifaceInfos.add(info);");
    buf.append("        }");
    buf.append("        log.echo(\"JRebel: Watching EJB '\" + info.getEJBName() + \"' for changes\");");
    buf.append("        if (log.isEnabled())");
    buf.append("          log.log(\"Weblogic-EJB: Found interfaces: \" + ifaces);");
    buf.append("      }");
    buf.append("      else if (log.isEnabled())");
    buf.append("        log.log(\"Weblogic-EJB: Skipped EJB '\" + info.getEJBName() + \"'\");");
    buf.append("    }");
    buf.append("  }");
    // Any failure while building the maps is echoed and swallowed, so it does not propagate out of
    // setupEJB.
    buf.append("  catch (Throwable t) {");
    buf.append("    log.errorEcho(t);");
    buf.append("  }");
    buf.append("}");
    method.insertAfter(buf.toString());
  }

  private void implementClassEventListener(CtClass ctClass, String basePackage) throws CannotCompileException {
    String METHOD_CHECK_BEAN = "__checkBean";
    String METHOD_RECOMPILE = "__recompile";

    // add '__checkBean' method
    StringBuffer code = new StringBuffer();
    // Returns true when the bean should be recompiled, and false when its last check falls inside
    // the throttle window.
    code.append("private boolean ").append(METHOD_CHECK_BEAN).append("(").append(basePackage).append(".interfaces.BeanInfo info) {");
    code.append("  Class beanClass = info.getBeanClass();");
    code.append("  Long last = (Long) ").append(FIELD_BEANCLASS_TO_LASTCOMPILED_MAP).append(".get(beanClass);");
    code.append("  if (last != null && System.currentTimeMillis() - last.longValue() < ").append(CHECK_RELOAD_PERIOD).append(")");
    code.append("    return false;");
    // The timestamp is stored before reloading, so the window counts from the start of this check.
    // A check that fails still blocks repeats for one second.
    code.append("  ").append(FIELD_BEANCLASS_TO_LASTCOMPILED_MAP).append(".put(beanClass, new Long(System.currentTimeMillis()));");
    code.append("  Reloader reloader = ReloaderFactory.getInstance();");
    // The bean class is reloaded first, then each of its recorded interfaces. A bean with no
    // recorded interfaces only has its own class checked.
    code.append("  reloader.checkAndReload(beanClass);");
    code.append("  Collection ifaces = ").append(FIELD_BEANCLASS_TO_INTERFACES_MAP).append(".get(beanClass);");
    code.append("  if (ifaces != null) {");
    code.append("    Iterator ifaceIt = ifaces.iterator();");
    code.append("    while (ifaceIt.hasNext()) {");
    code.append("      Class iface = (Class) ifaceIt.next();");
    code.append("      reloader.checkAndReload(iface);");
    code.append("    }");
    code.append("  }");
    code.append("  return true;");
    code.append("}");
    ctClass.addMethod(CtNewMethod.make(code.toString(), ctClass));

    // add '__recompile' method
    code = new StringBuffer();
    code.append("private void ").append(METHOD_RECOMPILE).append("(Collection infos) {");
    code.append("  Logger log = LoggerFactory.getInstance();");
    code.append("  try {");
    code.append("    Iterator it = infos.iterator();");
    code.append("    while (it.hasNext()) {");
    code.append("      ").append(basePackage).append(".interfaces.BeanInfo info = (").append(basePackage).append(".interfaces.BeanInfo) it.next();");
    code.append("      log.echo(\"JRebel: Recompiling EJB '\" + info.getEJBName() + \"'\");");
    code.append("    }");
    // Beans are echoed first, then compiled against the active deployment's virtual jar, and then
    // passed through rmic.
    code.append("    doCompile(infos, this.activeDeploymentInfo.getVirtualJarFile());");
    code.append("    doRmic(infos);");
    code.append("  }");
    // Compilation errors are echoed rather than thrown, so they do not propagate out of
    // onClassEvent into the reloader.
    code.append("  catch (Throwable t) {");
    code.append("    log.echo(\"JRebel: EJB recompilation failed:\");");
    code.append("    log.errorEcho(t);");
    code.append("  }");
    code.append("}");
    ctClass.addMethod(CtNewMethod.make(code.toString(), ctClass));

    // priority
    ctClass.addMethod(CtNewMethod.make("public int priority() { return 0; }", ctClass));

    // onClassEvent
    code = new StringBuffer();
    // The event type is ignored. Only classes that are keys of the interface map trigger work; any
    // other reloaded class returns at once.
    code.append("public void onClassEvent(int eventType, Class klass) {");
    code.append("  Collection infos = (Collection) " + FIELD_INTERFACE_TO_BEANINFOS_MAP + ".get(klass);");
    code.append("  if (infos != null) {");
    code.append("    Collection recompile = new ArrayList();");
    code.append("    Iterator it = infos.iterator();");
    code.append("    while (it.hasNext()) {");
    code.append("      ").append(basePackage).append(".interfaces.BeanInfo info = (").append(basePackage).append(".interfaces.BeanInfo) it.next();");
    code.append("      if (").append(METHOD_CHECK_BEAN).append("(info))");
    code.append("        recompile.add(info);");
    code.append("    }");
    // Only beans that passed __checkBean are recompiled. The collection may be empty if every bean
    // was inside its throttle window.
    code.append("    ").append(METHOD_RECOMPILE).append("(recompile);");
    code.append("  }");
    code.append("}");
    ctClass.addMethod(CtNewMethod.make(code.toString(), ctClass));
  }

  static String getParentPackage(String packageName) {
    // A name without a dot gives lastIndexOf -1, so substring(0, -1) throws
    // StringIndexOutOfBoundsException.
    return packageName.substring(0, packageName.lastIndexOf('.'));
  }
}
