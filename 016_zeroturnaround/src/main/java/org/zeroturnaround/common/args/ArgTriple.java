package org.zeroturnaround.common.args;

import java.util.regex.Pattern;

/**
 * An argument made of a name, a separator and a value, e.g. <code>-Dname=value</code> or
 * <code>-javaagent:/path/agent.jar</code>.
 */
public class ArgTriple<T> implements IArgument {

  public final String name;
  public final String separator;
  public final T value;
  /**
   * Decides whether asString writes the value with formatPath or with formatValue.
   */
  private final boolean path;
  /** When set, any value matching it counts; otherwise only an equal value (or any, for a null value). */
  private final Pattern valuePattern;

  ArgTriple(String name, String separator, T value, boolean path) {
    this(name, separator, value, path, null);
  }

  private ArgTriple(String name, String separator, T value, boolean path, Pattern valuePattern) {
    this.name = name;
    this.separator = separator;
    this.value = value;
    this.path = path;
    this.valuePattern = valuePattern;
  }

  /**
   * @return the same argument, matching every value that matches <code>regex</code>
   */
  public ArgTriple<T> withValuesMatching(String regex) {
    return new ArgTriple<T>(name, separator, value, path, Pattern.compile(regex));
  }

  /**
   * True for a <code>-D</code> system property.
   */
  public boolean isProperty() {
    return name.startsWith("-D") && "=".equals(separator);
  }

  /**
   * @return true when <code>arg</code> has this name and separator, whatever its value
   */
  public boolean matchesName(String arg) {
    String unquoted = Arg.unquote(arg);
    // This is only a prefix test: name "-Da" with "=" matches "-Da=1" but not "-Dab=1".
    return unquoted != null && unquoted.startsWith(name + separator);
  }

  @Override
  public boolean matches(String arg) {
    if (!matchesName(arg)) {
      return false;
    }
    // The value is the text after name and separator: "-Da=1" gives "1".
    String argValue = Arg.unquote(arg).substring((name + separator).length());
    if (valuePattern != null) {
      return valuePattern.matcher(argValue).matches();
    }
    // Values compare as text, so a non-String T equals an argument whose text is its
    // String.valueOf.
    return value == null || String.valueOf(value).equals(argValue);
  }

  @Override
  public IArgument fromString(String arg) {
    String argValue = Arg.unquote(arg).substring((name + separator).length());
    // The result always has a String value, whatever T is, and the value pattern is not carried
    // over.
    return new ArgTriple<String>(name, separator, argValue, path);
  }

  @Override
  public String asString(ArgFormatter formatter) {
    // A null value is written as empty, e.g. "-Da=".
    String text = value == null ? "" : String.valueOf(value);
    return name + separator + (path ? formatter.formatPath(text) : formatter.formatValue(text));
  }

  @Override
  public String toString() {
    return asString(ArgFormatter.ID);
  }
}
