/*
 * Extends the base rewrite of the client-driven bean info class so that generated EJB classes can
 * be reinitialized when they reload. The original setMethodDescriptors body is kept under the name
 * __setMethodDescriptors. The original is then replaced by a body that records the bean info and
 * suffix for each generated class, registers this instance as a reload-check listener for that
 * class, and delegates to the copy. On a class event for a recorded class, the copy is run again
 * with the stored arguments; any other class is passed to __updateInterface.
 */
package org.zeroturnaround.jrebel.weblogic.ejb.deployer;

import org.zeroturnaround.bundled.javassist.ClassPool;
import org.zeroturnaround.bundled.javassist.CtClass;
import org.zeroturnaround.bundled.javassist.CtField;
import org.zeroturnaround.bundled.javassist.CtMethod;
import org.zeroturnaround.bundled.javassist.CtNewMethod;

/**
 * Processes ClientDrivenBeanInfoImpl.
 */
public class ClientDrivenBeanInfoImplCBP extends BaseClientDrivenBeanInfoImplCBP {

	/**
	 * Keyed weakly by the generated class, so an entry goes away once that class is no longer
	 * reachable; the value is the bean info passed as the first argument.
	 */
	private static final String FIELD_GENERATEDCLASS_TO_BEANINFO_MAP = "__beanInfos";

	private static final String FIELD_GENERATEDCLASS_TO_SUFFIX_MAP = "__suffixes";

    public void process(ClassPool cp, ClassLoader cl, CtClass ctClass) throws Exception {

    	super.process(cp, cl, ctClass);
      // The server's interfaces package beside this class's: weblogic.ejb20 or weblogic.ejb.container
      String interfaces = ctClass.getPackageName().substring(0, ctClass.getPackageName().lastIndexOf('.')) + ".interfaces";

      ctClass.addField(CtField.make("private Map " + FIELD_GENERATEDCLASS_TO_BEANINFO_MAP + " = new WeakHashMap();", ctClass));
      ctClass.addField(CtField.make("private Map " + FIELD_GENERATEDCLASS_TO_SUFFIX_MAP + " = new WeakHashMap();", ctClass));

      CtMethod origMethod = ctClass.getDeclaredMethod("setMethodDescriptors", cp.get(new String[] {interfaces + ".BaseEJBHomeIntf", "java.lang.Class", "java.lang.String"}));
      // Copying keeps the original logic callable, which lets onClassEvent run it again without
      // recording and registering the class a second time.
      CtMethod copyMethod = CtNewMethod.copy(origMethod, "__setMethodDescriptors", ctClass, null);
      ctClass.addMethod(copyMethod);

      // Registration sits in its own try block, so a failure there is only logged and the copied
      // original still runs with the same arguments passed as $$.
      origMethod.setBody(

    			// $1: bean info, $2: generated class, $3: generated class suffix

        "{" +
        "  Logger log = LoggerFactory.getInstance();" +
  			"  try {" +
			  "    if (log.isEnabled())" +
			  "      log.log(\"Weblogic-EJB: ClientDrivenBeanInfoImpl: Registering EJB class '\" + $2.getName() + \"' (\" + $1 + \", \" + $3 + \")\");" +
			  "    " + FIELD_GENERATEDCLASS_TO_BEANINFO_MAP + ".put($2, $1);" +
			  "    " + FIELD_GENERATEDCLASS_TO_SUFFIX_MAP + ".put($2, $3);" +
			  "    ReloaderFactory.getInstance().addReloadCheckListener($2, $0);" +
  			"  }" +
  			"  catch (Throwable t) {" +
  			"    log.errorEcho(t);" +
  			"  }" +
  			"  " + copyMethod.getName() + "($$);" +
  			"}"
      );

      ctClass.addMethod(
    		  CtNewMethod.make(
    		    "public int priority() { return 0; }",
    		    ctClass
    		  )
     		);

      // The event type is ignored. For example, a reload of a generated class recorded with suffix
      // S and bean info B calls __setMethodDescriptors(B, class, S), and a failure there is logged
      // without being rethrown.
      ctClass.addMethod(
    		  CtNewMethod.make(
    			  "public void onClassEvent(int eventType, Class klass) {" +
    			  "  Logger log = LoggerFactory.getInstance();" +
    			  "  String suffix = (String) " + FIELD_GENERATEDCLASS_TO_SUFFIX_MAP + ".get(klass);" +
    			  "  if (suffix != null) {" +
    			  "    if (log.isEnabled())" +
    			  "      log.log(\"Weblogic-EJB: Reinitializing EJB class '\" + klass.getName() + \"'\");" +
    			  "    try {" +
    			  "      " + interfaces + ".BaseEJBHomeIntf info = (" + interfaces + ".BaseEJBHomeIntf) " + FIELD_GENERATEDCLASS_TO_BEANINFO_MAP + ".get(klass);" +
    			  "      " + copyMethod.getName() + "(info, klass, suffix);" +
    			  "    }" +
    			  "    catch (Throwable t) {" +
    			  "      log.echo(\"JRebel: Could not reinitialize EJB class '\" + klass.getName() + \"':\");" +
    			  "      log.errorEcho(t);" +
    			  "    }" +
    			  "  }" +
    			  "  else {" +
    			  "    __updateInterface(klass);" +
    			  "  }" +
    			  "}",
    			  ctClass
    			)
      	);

    }

}
