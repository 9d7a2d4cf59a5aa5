/*
 * Contract for summing the execution time of given async query ids.
 */
package com.talnolio.xrebel.remote;

import java.util.List;
import java.util.UUID;

public interface ExecutionTimeProvider {
  long getTotalExecutionTime(List<UUID> asyncQueryIds);
}
