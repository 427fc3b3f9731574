/*
 * Rewrites the EJB 3 session bean info class so that its business implementation classes and
 * business interfaces are tracked for reloading. After prepare, the injected code collects the
 * remote and local business interfaces, together with their parent interfaces, into one set. It
 * also maps each implementation class to a suffix and an interface, maps its name to the
 * interface, and registers the instance as a reload-check listener for it. On a class event, an
 * implementation class gets its method descriptors rebuilt from its interface's methods, while a
 * tracked interface triggers a rebuild of method infos and default transaction attributes.
 * beforeCheck reloads an implementation's interfaces before the implementation itself is checked.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtConstructor;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtNewMethod;
import org.zeroturnaround.javarebel.ClassEventListener;
import org.zeroturnaround.javarebel.LicensingFactory;
import org.zeroturnaround.javarebel.ReloadCheckListener;
import org.zeroturnaround.javarebel.integration.support.JavassistClassBytecodeProcessor;
import org.zeroturnaround.javarebel.integration.util.ReloaderUtil;

public class Ejb3SessionBeanInfoImpCBP extends JavassistClassBytecodeProcessor {

	/**
	 * Holds each business remote and local interface plus their parent interfaces. prepare
	 * replaces the whole set, and onClassEvent uses it to decide which reloaded interfaces trigger
	 * a refresh of method infos.
	 */
	private static final String FIELD_INTERFACES = "__interfaces";

  /**
   * Maps each implementation class to "Remote" or "Local". onClassEvent treats a class found here
   * as an implementation, and this check takes precedence over the interface check.
   */
  private static final String FIELD_IMPL_CLASS_TO_SUFFIX_MAP = "__suffixes";

  /**
   * When the same implementation class is registered by both loops in prepare, the local entry
   * wins here and in the suffix map, because the local loop runs second.
   */
  private static final String FIELD_IMPL_CLASS_TO_INTERFACE_MAP = "__businessInterfaces";

  /**
   * Keyed by class name because beforeCheck receives only a name, not a Class.
   */
  private static final String FIELD_IMPL_NAME_TO_INTERFACE_MAP = "__businessInterfaceNames";

  /**
   * Processes Ejb3SessionBeanInfoImpl: registers the business implementation classes for reloading
   * and refreshes their method descriptors when they or their business interfaces change.
   */
  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    // These imports let the injected source, including the field initializers, name Set, HashSet,
    // Map, WeakHashMap, Iterator, Collection, Logger and ReloaderFactory without packages.
    cp.importPackage("java.util");
    cp.importPackage("org.zeroturnaround.javarebel");

    // The two interfaces give instances the types expected by addClassReloadListener and
    // addReloadCheckListener; their callbacks onClassEvent and beforeCheck are added below.
    ctClass.addInterface(cp.get(ClassEventListener.class.getName()));
    ctClass.addInterface(cp.get(ReloadCheckListener.class.getName()));

    ctClass.addField(CtField.make("private Set " + FIELD_INTERFACES + " = new HashSet();", ctClass));
    ctClass.addField(CtField.make("private Map " + FIELD_IMPL_CLASS_TO_SUFFIX_MAP + " = new WeakHashMap();", ctClass));
    ctClass.addField(CtField.make("private Map " + FIELD_IMPL_CLASS_TO_INTERFACE_MAP + " = new WeakHashMap();", ctClass));
    ctClass.addField(CtField.make("private Map " + FIELD_IMPL_NAME_TO_INTERFACE_MAP + " = new HashMap();", ctClass));

    // The license is checked once, when the class is processed. Only without an enterprise license
    // does each constructor register the new instance for class reload events.
    if (!LicensingFactory.getInstance().isEnterprise()) {
      CtConstructor[] constructors = ctClass.getDeclaredConstructors();
      for (int i = 0; i < constructors.length; i++) {
        // insertAfter runs the registration after the constructor body, so the instance is fully
        // built before the reloader can call back into it.
        constructors[i].insertAfter(
          "{" +
          "  ReloaderFactory.getInstance().addClassReloadListener($0);" +
          "  LoggerFactory.getInstance().log(\"Weblogic-EJB: Ejb3SessionBeanInfoImpl ClassEventListener registered\");" +
          "}"
        );
      }
    }

    // The interface set is stored before the loops run. If a later step throws, for example when a
    // business interface has no entry in its impl class map and impl is null, the set is already
    // updated, the remaining registrations are skipped, and the error is only logged.
    ctClass.getDeclaredMethod("prepare")
      .insertAfter(
        new StringBuffer()
          .append("{")
          .append("  Logger log = LoggerFactory.getInstance();")
          .append("  try {")
          .append("    Set interfaces = new HashSet();")
          .append("    interfaces.addAll(this.businessRemoteInterfaces);")
          .append("    interfaces.addAll(this.businessLocalInterfaces);")
          .append("    interfaces = " + ReloaderUtil.class.getName() + ".withParentInterfaces(interfaces);")
          .append("    " + FIELD_INTERFACES + " = interfaces;")
          .append("    Iterator it = this.businessRemoteInterfaces.iterator();")
          .append("    while (it.hasNext()) {")
          .append("      Class iface = (Class) it.next();")
          .append("      Class impl = (Class) this.remoteBusinessImplClassMap.get(iface);")
          .append("      " + FIELD_IMPL_CLASS_TO_SUFFIX_MAP + ".put(impl, \"Remote\");")
          .append("      " + FIELD_IMPL_CLASS_TO_INTERFACE_MAP + ".put(impl, iface);")
          .append("      " + FIELD_IMPL_NAME_TO_INTERFACE_MAP + ".put(impl.getName(), iface);")
          .append("      ReloaderFactory.getInstance().addReloadCheckListener(impl, this);")
          .append("      if (log.isEnabled())")
          .append("        log.log(\"Weblogic-EJB: Ejb3SessionBeanInfoImpl: Registering remote EJB '\" + iface.getName() + \"' and '\" + impl.getName() + \"'\");")
          .append("    }")
          .append("    it = this.businessLocalInterfaces.iterator();")
          .append("    while (it.hasNext()) {")
          .append("      Class iface = (Class) it.next();")
          .append("      Class impl = (Class) this.localBusinessImplClassMap.get(iface);")
          .append("      " + FIELD_IMPL_CLASS_TO_SUFFIX_MAP + ".put(impl, \"Local\");")
          .append("      " + FIELD_IMPL_CLASS_TO_INTERFACE_MAP + ".put(impl, iface);")
          .append("      " + FIELD_IMPL_NAME_TO_INTERFACE_MAP + ".put(impl.getName(), iface);")
          .append("      ReloaderFactory.getInstance().addReloadCheckListener(impl, this);")
          .append("      if (log.isEnabled())")
          .append("        log.log(\"Weblogic-EJB: Ejb3SessionBeanInfoImpl: Registering local EJB '\" + iface.getName() + \"' and '\" + impl.getName() + \"'\");")
          .append("    }")
          .append("  }")
          .append("  catch (Throwable t) {")
          .append("    log.errorEcho(t);")
          .append("  }")
          .append("}")
          .toString()
      );

    ctClass.addMethod(
      CtNewMethod.make(
        "public int priority() { return 0; }",
        ctClass
      )
    );

    // For example, a reloaded implementation recorded as "Local" gets setMethodDescriptors(null,
    // impl, iface.getMethods(), "Local"), which uses the interface's current public methods. A
    // reloaded business interface instead rebuilds method infos and then assigns default
    // transaction attributes, in that order. Other classes are ignored.
    ctClass.addMethod(
    	CtNewMethod.make(
        "public void onClassEvent(int eventType, Class klass) {" +
        "  Logger log = LoggerFactory.getInstance();" +
        "  String suffix = (String) " + FIELD_IMPL_CLASS_TO_SUFFIX_MAP + ".get(klass);" +
        "  if (suffix != null) {" +
        "    try {" +
        "      if (log.isEnabled())" +
        "        log.log(\"Weblogic-EJB: Reinitializing EJB class '\" + klass.getName() + \"'\");" +
        "      Class businessInterface = (Class) " + FIELD_IMPL_CLASS_TO_INTERFACE_MAP + ".get(klass);" +
        "      setMethodDescriptors(null, klass, businessInterface.getMethods(), suffix);" +
        "    }" +
        "    catch (Throwable t) {" +
        "      log.echo(\"JRebel: Could not reinitialize EJB class '\" + klass.getName() + \"':\");" +
        "      log.errorEcho(t);" +
        "    }" +
        "  }" +
        "  else if (" + FIELD_INTERFACES + ".contains(klass)) {" +
        "    try {" +
        "      if (log.isEnabled())" +
        "        log.log(\"Weblogic-EJB: Refreshing methods info for '\" + klass.getName() + \"'\");" +
        "      initializeMethodInfos();" +
        "      assignDefaultTXAttributesIfNecessary();" +
        "    }" +
        "    catch (Throwable t) {" +
        "      log.echo(\"JRebel: Could not refresh methods info for '\" + klass.getName() + \"':\");" +
        "      log.errorEcho(t);" +
        "    }" +
        "  }" +
        "}",
        ctClass
      )
    	);

    // Before an implementation class is checked, its business interface and their parents are checked first
    ctClass.addMethod(
      CtNewMethod.make(
        new StringBuffer()
          .append("public void beforeCheck(ClassLoader cl, String className) {")
          .append("  Class iface = (Class) " + FIELD_IMPL_NAME_TO_INTERFACE_MAP + ".get(className);")
          .append("  if (iface != null) {")
          .append("    Collection ifaces = " + ReloaderUtil.class.getName() + ".withParentInterfaces(iface);")
          .append("    for (Iterator it = ifaces.iterator(); it.hasNext(); ) {")
          .append("      Class i = (Class) it.next();")
          .append("      ReloaderFactory.getInstance().checkAndReload(i);")
          .append("    }")
          .append("  }")
          .append("}")
          .toString(),
        ctClass
      )
    );
  }

}
