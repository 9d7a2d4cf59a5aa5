package org.zeroturnaround.common.args.store;

import java.util.List;

import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.args.IArgument;

/**
 * A store built on another one: the arguments are read from <code>original</code>.
 */
public abstract class CompositeArgStore<T> implements IArgStore {

  /**
   * Protected and not final: every lookup goes to whatever store this field holds at the time.
   * Nothing here keeps arguments of its own.
   */
  protected ITransientArgStore<T> original;

  public CompositeArgStore(ITransientArgStore<T> original) {
    this.original = original;
  }

  @Override
  public boolean contains(IArgument arg) {
    return original.contains(arg);
  }

  @Override
  public List<IArgument> findAll(IArgument filter) {
    return original.findAll(filter);
  }

  @Override
  public Maybe<IArgument> findFirst(IArgument filter) {
    return original.findFirst(filter);
  }
}
