package org.zeroturnaround.common.args;

import java.util.regex.Pattern;

/**
 * Matches every argument that matches a regular expression as a whole; used to look arguments up, not to write them.
 */
public class ArgRegex implements IArgument {

  private final Pattern pattern;

  public ArgRegex(String regex) {
    this.pattern = Pattern.compile(regex);
  }

  @Override
  public boolean matches(String arg) {
    // The whole unquoted argument must match, not just a part of it. Null never matches.
    return arg != null && pattern.matcher(Arg.unquote(arg)).matches();
  }

  @Override
  public IArgument fromString(String arg) {
    // A pattern has no form of its own to give back, so a hit comes back as a plain Arg.
    return Arg.simple(Arg.unquote(arg));
  }

  @Override
  public String asString(ArgFormatter formatter) {
    throw new UnsupportedOperationException("A pattern is no argument to write: " + pattern.pattern());
  }

  @Override
  public String toString() {
    return pattern.pattern();
  }
}
