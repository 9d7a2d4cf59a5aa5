package org.zeroturnaround.common.args.store;

import org.zeroturnaround.common.args.ArgChanges;

/**
 * A store that writes changes where it holds its arguments.
 */
public interface IPersistentArgStore extends IArgStore {

  /**
   * Removals are applied before additions, as ArgChanges describes.
   */
  void apply(ArgChanges changes);
}
