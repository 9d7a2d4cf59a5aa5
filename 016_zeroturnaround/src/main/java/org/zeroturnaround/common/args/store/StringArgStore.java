package org.zeroturnaround.common.args.store;

import java.util.List;

import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.ArgFormatter;
import org.zeroturnaround.common.args.IArgument;

/**
 * Arguments held in one command line string.
 */
public class StringArgStore implements ITransientArgStore<String> {

  private final String original;
  private final ArgFormatter formatter;
  private final ArgList args;

  /**
   * @param original the command line
   * @param formatter how added arguments are written
   * @param propertySupport whether <code>-D</code> properties are matched by name, whatever their value
   */
  public StringArgStore(String original, ArgFormatter formatter, boolean propertySupport) {
    this.original = original;
    this.formatter = formatter;
    // Split once here. The quotes stay in the arguments, and matching unquotes them.
    this.args = new ArgList(ArgList.split(original), propertySupport);
  }

  public String original() {
    return original;
  }

  /**
   * @return the command line after the changes; the original string itself when they change nothing
   */
  @Override
  public String preview(ArgChanges changes) {
    List<String> changed = args.changed(changes, formatter);
    // The lists are compared, not the strings, so an unchanged preview keeps the original spacing.
    // Any change rejoins all arguments with single spaces.
    if (changed.equals(args.args)) {
      return original;
    }
    return ArgList.join(changed);
  }

  @Override
  public boolean contains(IArgument arg) {
    return args.contains(arg);
  }

  @Override
  public List<IArgument> findAll(IArgument filter) {
    return args.findAll(filter);
  }

  @Override
  public Maybe<IArgument> findFirst(IArgument filter) {
    return args.findFirst(filter);
  }
}
