/*
 * Holds the nested bean classes, the descriptor strings naming them, and shared steps. capture
 * records System.out around a step, and touch moves a class file's time forward. recompile touches
 * the files and then runs Server.check so the reloader sees a change.
 */
package org.zeroturnaround.jrebel.weblogic;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.util.List;

import weblogic.Server;

/**
 * The user's own EJB classes that the tests deploy on the server stand-in, and the user's steps.
 */
public class Ejbs {
  public interface Greeter { String greet(); }
  public interface Named { String name(); }
  public interface GreeterLocal extends Named { }
  public static class HelloBean { }
  public static class HelloGreeter implements Greeter { public String greet() { return "hello"; } }
  public static class HelloGreeterLocal implements GreeterLocal { public String name() { return "hello"; } }
  public static class WelcomeBean { }
  public static class WelcomeGreeter implements Greeter { public String greet() { return "welcome"; } }
  public interface CounterRemote { int count(); }
  public interface CounterLocal { int count(); }
  public static class CounterBean { }
  public interface Account { int balance(); }
  public interface AccountHome { Account create(); }
  public static class AccountBean { }
  public static class AccountEO implements Account { public int balance() { return 0; } }
  public static class AccountEO20 implements Account { public int balance() { return 0; } }

  /**
   * Binary-name prefix of these nested classes, so P + "Greeter" is
   * org.zeroturnaround.jrebel.weblogic.Ejbs$Greeter.
   */
  static final String P = Ejbs.class.getName() + "$";
  /**
   * Comma-separated fields: kind, bean name and bean class, then remote= and local= entries that
   * pair an interface with its implementation. The ejb2 entry lists bean, home, remote and
   * generated class instead.
   */
  static final String HELLO = "ejb3,Hello," + P + "HelloBean,remote=" + P + "Greeter=" + P + "HelloGreeter,local=" + P + "GreeterLocal=" + P + "HelloGreeterLocal";
  static final String WELCOME = "ejb3,Welcome," + P + "WelcomeBean,remote=" + P + "Greeter=" + P + "WelcomeGreeter";
  static final String ACCOUNT = "ejb2,Account," + P + "AccountBean," + P + "AccountHome," + P + "Account," + P + "AccountEO";

  interface Step {
    void run() throws Exception;
  }

  /** @return what the step printed */
  static String capture(Step step) throws Exception {
    PrintStream out = System.out;
    ByteArrayOutputStream buffer = new ByteArrayOutputStream();
    System.setOut(new PrintStream(buffer, true));
    try {
      step.run();
    }
    finally {
      System.setOut(out);
    }
    // The buffer is echoed only when the step returns; System.out is restored even when the step
    // throws.
    out.print(buffer);
    return buffer.toString();
  }

  /** Recompiles the classes, as far as their .class files tell. */
  static void touch(Class... classes) throws Exception {
    for (int i = 0; i < classes.length; i++) {
      // P.lastIndexOf('.') is the dot before Ejbs$, so a name like Ejbs$Greeter.class is looked up
      // beside the class itself.
      File file = new File(classes[i].getResource(classes[i].getName().substring(P.lastIndexOf('.') + 1) + ".class").toURI());
      // At least one millisecond past the old time, so a file touched twice within one millisecond
      // still passes the reloader's <= test.
      file.setLastModified(Math.max(System.currentTimeMillis(), file.lastModified() + 1));
    }
  }

  /** Recompiles the classes, then lets the server check the deployed ones. */
  static String recompile(final List deployed, Class... classes) throws Exception {
    touch(classes);
    return capture(() -> Server.check(deployed));
  }

  static int count(String text, String part) {
    // Limit -1 keeps trailing empty pieces, so "aXbX" split on X gives three pieces and 2 matches;
    // quote makes the part literal.
    return text.split(java.util.regex.Pattern.quote(part), -1).length - 1;
  }
}
