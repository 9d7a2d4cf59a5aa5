/*
 * Declares one method that returns the current time as a long millisecond count.
 */
package org.zeroturnaround.common.util;

public interface Clock {
  long currentTimeMillis();
}
