package org.zeroturnaround.common.args.store;

import org.zeroturnaround.common.args.ArgChanges;

/**
 * A store whose changes are not written through: {@link #preview(ArgChanges)} gives the changed result.
 *
 * @param <T> the type of the result
 */
public interface ITransientArgStore<T> extends IArgStore {

  /**
   * The store's own arguments stay unchanged; only the returned result carries the changes.
   */
  T preview(ArgChanges changes);
}
