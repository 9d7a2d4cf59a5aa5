package org.zeroturnaround.common.args.store;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.ArgFormatter;
import org.zeroturnaround.common.args.ArgTriple;
import org.zeroturnaround.common.args.IArgument;

/**
 * The raw arguments of a store and the rules all stores share. With property support a <code>-D</code> property is
 * one property whatever its value: a removal removes it by name, an addition replaces it in place.
 */
class ArgList {

  /**
   * Raw arguments with their quotes kept. changed() works on a copy and never alters this list.
   */
  final List<String> args;
  private final boolean propertySupport;

  ArgList(List<String> args, boolean propertySupport) {
    this.args = args;
    this.propertySupport = propertySupport;
  }

  /**
   * Splits a command line at white space outside double quotes; the quotes stay in the arguments.
   */
  static List<String> split(String commandLine) {
    List<String> result = new ArrayList<String>();
    StringBuilder current = new StringBuilder();
    boolean inQuotes = false;
    for (int i = 0; i < commandLine.length(); i++) {
      char c = commandLine.charAt(i);
      if (c == '"') {
        // A quote flips the state and stays in the argument, so -Dp="a b" remains one argument. An
        // unclosed quote keeps the rest of the line in one argument.
        inQuotes = !inQuotes;
        current.append(c);
      } else if (Character.isWhitespace(c) && !inQuotes) {
        if (current.length() > 0) {
          result.add(current.toString());
          current.setLength(0);
        }
      } else {
        current.append(c);
      }
    }
    if (current.length() > 0) {
      result.add(current.toString());
    }
    return result;
  }

  static String join(List<String> args) {
    StringBuilder sb = new StringBuilder();
    for (String arg : args) {
      if (sb.length() > 0) {
        sb.append(' ');
      }
      sb.append(arg);
    }
    return sb.toString();
  }

  private boolean matches(IArgument filter, String arg) {
    // With property support, a -D filter matches by name only, so its value and any value pattern
    // are not used here.
    if (propertySupport && filter instanceof ArgTriple && ((ArgTriple<?>) filter).isProperty()) {
      return ((ArgTriple<?>) filter).matchesName(arg);
    }
    return filter.matches(arg);
  }

  boolean contains(IArgument filter) {
    return findFirst(filter).isDefined();
  }

  List<IArgument> findAll(IArgument filter) {
    List<IArgument> found = new ArrayList<IArgument>();
    for (String arg : args) {
      if (matches(filter, arg)) {
        // Each hit is rebuilt from the raw string as the filter's own kind.
        found.add(filter.fromString(arg));
      }
    }
    return found;
  }

  Maybe<IArgument> findFirst(IArgument filter) {
    for (String arg : args) {
      if (matches(filter, arg)) {
        return Maybe.some(filter.fromString(arg));
      }
    }
    return Maybe.none();
  }

  /**
   * @return the arguments after the changes (this list stays as it is)
   */
  List<String> changed(ArgChanges changes, ArgFormatter formatter) {
    List<String> result = new ArrayList<String>(args);
    // Removals run before additions, so an argument that is both removed and added still ends up
    // in the result.
    for (IArgument removal : changes.removals) {
      for (Iterator<String> it = result.iterator(); it.hasNext();) {
        if (matches(removal, it.next())) {
          it.remove();
        }
      }
    }
    for (IArgument addition : changes.additions) {
      String rendered = addition.asString(formatter);
      int existing = -1;
      // Only the first match is replaced, and later matches stay. With property support, adding
      // "-Da=2" replaces "-Da=1" in place.
      for (int i = 0; i < result.size() && existing == -1; i++) {
        if (matches(addition, result.get(i))) {
          existing = i;
        }
      }
      if (existing == -1) {
        // An addition that matches nothing is appended at the end.
        result.add(rendered);
      } else {
        result.set(existing, rendered);
      }
    }
    return result;
  }
}
