/*
 * Execution time provider that answers zero for any list of ids.
 */
package com.talnolio.xrebel.remote;

import java.util.List;
import java.util.UUID;

public class NullExecutionTimeProvider implements ExecutionTimeProvider {
  @Override
  public long getTotalExecutionTime(List<UUID> ids) {
    return 0;
  }
}
