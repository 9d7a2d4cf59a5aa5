/*
 * Keeps JVM-wide totals of FileStore lock sessions and the nanoseconds spent holding them, across
 * all stores.
 */
package org.zeroturnaround.javarebel.preferences;

public class FileStoreStats {
  
  private static long lockCount = 0;
  private static long lockTotalDuration = 0;

  synchronized static void recordLock(long duration) {
    lockCount++;
    lockTotalDuration += duration;
  }

  public static long getLockCount() {
    return lockCount;
  }

  public static long getLockDuration() {
    return lockTotalDuration;
  }

}
