/*
 * checkAndReload first runs the check listeners of that exact class. It then calls every reload
 * listener, with event type 0, only when the .class time beats the stored one. An unreadable file
 * counts as time 0 and never as a change.
 */
package org.zeroturnaround.javarebel;

import java.lang.management.ManagementFactory;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the agent SDK's reloader. It redefines no class: a class whose .class file, as its
 * class loader finds it, changed since the reloader last saw it (or since the JVM started) is only
 * announced to the class reload listeners.
 */
public class Reloader {
  private static final long START = ManagementFactory.getRuntimeMXBean().getStartTime();

  private final List listeners = new ArrayList();
  private final Map checkListeners = new HashMap();
  private final Map lastModified = new HashMap();

  public synchronized void addClassReloadListener(ClassEventListener listener) {
    if (!listeners.contains(listener))
      listeners.add(listener);
  }

  public synchronized void addReloadCheckListener(Class klass, ReloadCheckListener listener) {
    List list = (List) checkListeners.get(klass);
    if (list == null)
      checkListeners.put(klass, list = new ArrayList());
    if (!list.contains(listener))
      list.add(listener);
  }

  public boolean checkAndReload(Class klass) {
    List checks;
    synchronized (this) {
      checks = new ArrayList((List) checkListeners.getOrDefault(klass, new ArrayList()));
    }
    for (Iterator it = checks.iterator(); it.hasNext();)
      ((ReloadCheckListener) it.next()).beforeCheck(klass.getClassLoader(), klass.getName());

    long modified = modified(klass);
    List events;
    synchronized (this) {
      Long last = (Long) lastModified.put(klass, new Long(modified));
      if (modified <= (last == null ? START : last.longValue()))
        return false;
      events = new ArrayList(listeners);
    }
    System.out.println("Agent: " + klass.getName() + " changed");
    for (Iterator it = events.iterator(); it.hasNext();)
      ((ClassEventListener) it.next()).onClassEvent(0, klass);
    return true;
  }

  private static long modified(Class klass) {
    try {
      URL url = klass.getClassLoader().getResource(klass.getName().replace('.', '/') + ".class");
      URLConnection connection = url.openConnection();
      long modified = connection.getLastModified();
      connection.getInputStream().close();
      return modified;
    }
    catch (Exception e) {
      return 0;
    }
  }
}
