package weblogic;

/**
 * Stand-in for the application server's EJB compiler tool; the plug-in only looks for this class.
 */
public class appc {
}
