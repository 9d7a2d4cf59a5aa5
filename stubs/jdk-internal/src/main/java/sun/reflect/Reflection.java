package sun.reflect;

/**
 * Compile-only stand-in for the JDK 8 internal class sun.reflect.Reflection, which JDK 17 does not
 * have. Holds only the member that the agent calls; it is never packaged with the agent, so at run
 * time the JDK's own class is used where it exists, and its absence is a NoClassDefFoundError that
 * the caller treats as "not available".
 */
public class Reflection {

  private Reflection() {
  }

  /**
   * The class of the method {@code depth} frames up the calling stack.
   */
  public static Class<?> getCallerClass(int depth) {
    throw new UnsupportedOperationException("compile-only stand-in");
  }
}
