package org.zeroturnaround.common.args.store;

import java.util.List;

import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.args.IArgument;

/**
 * A place that holds JVM arguments (a command line string, a launch configuration, a server's configuration file).
 */
public interface IArgStore {

  /**
   * True when any held argument matches arg.
   */
  boolean contains(IArgument arg);

  /**
   * @return every held argument that <code>filter</code> matches, in their order
   */
  List<IArgument> findAll(IArgument filter);

  /**
   * The first held argument that filter matches, rebuilt by filter.fromString.
   */
  Maybe<IArgument> findFirst(IArgument filter);
}
