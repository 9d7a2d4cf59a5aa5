package org.zeroturnaround.common.args;

import java.util.ArrayList;
import java.util.List;

/**
 * Arguments to remove and to add. A store applies the removals first (each removes every argument it matches),
 * then the additions.
 */
public class ArgChanges {

  /**
   * Both lists are public and mutable, and callers may fill them directly. A store copies removals
   * into a fresh instance this way.
   */
  public final List<IArgument> additions = new ArrayList<IArgument>();
  public final List<IArgument> removals = new ArrayList<IArgument>();

  public static ArgChanges addOne(IArgument arg) {
    ArgChanges changes = new ArgChanges();
    changes.add(arg);
    return changes;
  }

  public void add(IArgument arg) {
    additions.add(arg);
  }

  public void remove(IArgument arg) {
    removals.add(arg);
  }

  /**
   * Adds the additions and removals of <code>other</code> to these.
   */
  public void merge(ArgChanges other) {
    // Other's changes go after these, so they are applied after these in each list.
    additions.addAll(other.additions);
    removals.addAll(other.removals);
  }

  @Override
  public String toString() {
    return "ArgChanges[additions=" + additions + ", removals=" + removals + "]";
  }
}
