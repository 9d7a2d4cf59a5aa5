package org.zeroturnaround.common.args;

import java.io.File;

/**
 * A simple argument (one fixed string, e.g. <code>${agent_args}</code>), and the factories of all argument kinds.
 */
public class Arg implements IArgument {

  private final String text;

  protected Arg(String text) {
    this.text = text;
  }

  public static Arg simple(String text) {
    return new Arg(text);
  }

  /**
   * <code>-D&lt;name&gt;=&lt;value&gt;</code>; a null value matches the property whatever its value.
   */
  public static ArgTriple<String> property(String name, String value) {
    return new ArgTriple<String>("-D" + name, "=", value, false);
  }

  /**
   * <code>&lt;name&gt;&lt;separator&gt;&lt;value&gt;</code>, e.g. <code>-javaagent:/a/agent.jar</code>.
   */
  public static ArgTriple<String> triple(String name, String separator, String value) {
    return new ArgTriple<String>(name, separator, value, false);
  }

  /**
   * Like {@link #triple(String, String, String)} with a file as the value: the formatter writes it as a path.
   */
  public static ArgTriple<String> tripleWithPath(String name, String separator, File path) {
    return new ArgTriple<String>(name, separator, path.getAbsolutePath(), true);
  }

  /**
   * The argument without the double quotes a command line may put around it or its parts.
   */
  static String unquote(String arg) {
    // Trimmed first, then every double quote goes, both around and inside, so "-Da=\"b c\""
    // compares as -Da=b c.
    return arg == null ? null : arg.trim().replace("\"", "");
  }

  @Override
  public boolean matches(String arg) {
    // A null arg never matches, and a quoted form matches the plain text.
    return text.equals(unquote(arg));
  }

  @Override
  public IArgument fromString(String arg) {
    return new Arg(unquote(arg));
  }

  @Override
  public String asString(ArgFormatter formatter) {
    // Always written as a value, never as a path, so the path formatters leave it as it is and
    // QUOTED quotes it when it holds white space.
    return formatter.formatValue(text);
  }

  @Override
  public String toString() {
    return asString(ArgFormatter.ID);
  }
}
