package weblogic.utils.jars;

/**
 * Stand-in for the application server's view of a deployed jar; once closed, it can't be read.
 */
public class VirtualJarFile {
  private final String name;
  private boolean closed;

  public VirtualJarFile(String name) {
    this.name = name;
  }

  public String getName() {
    if (closed)
      throw new IllegalStateException(name + " is closed");
    return name;
  }

  public void close() {
    System.out.println("Server: VirtualJarFile.close(" + name + ")");
    closed = true;
  }
}
