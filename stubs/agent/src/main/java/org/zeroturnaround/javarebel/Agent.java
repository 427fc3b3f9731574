package org.zeroturnaround.javarebel;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;

/**
 * Stand-in for the agent's start: java -javaagent:agent.jar=PLUGIN_CLASS. It creates the plug-in,
 * checks its dependencies, initializes it, and runs the registered processors on the classes they
 * name as those load.
 */
public class Agent {
  public static void premain(String pluginClass, Instrumentation inst) throws Exception {
    ClassLoader cl = ClassLoader.getSystemClassLoader();
    Plugin plugin = (Plugin) Class.forName(pluginClass, true, cl).newInstance();
    System.out.println("Agent: plugin " + plugin.getId() + ": " + plugin.getName() + ": " + plugin.getDescription());
    boolean dependencies = plugin.checkDependencies(cl, new ClassResourceSource() {});
    System.out.println("Agent: checkDependencies: " + dependencies);
    if (!dependencies)
      return;
    System.out.println("Agent: preinit");
    plugin.preinit();
    inst.addTransformer(new ClassFileTransformer() {
      public byte[] transform(ClassLoader loader, String className, Class redefined, ProtectionDomain pd, byte[] bytes) {
        return className == null ? null : IntegrationFactory.getInstance().process(loader, className.replace('/', '.'), bytes);
      }
    });
  }
}
