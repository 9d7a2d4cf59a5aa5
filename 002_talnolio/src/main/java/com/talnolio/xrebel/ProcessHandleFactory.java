/*
 * Chooses a pid handle from SystemInfo flags. Windows is checked first, then either alternate Unix
 * flag, and otherwise the plain Unix handle is used.
 */
package com.talnolio.xrebel;

public class ProcessHandleFactory {
  public static PidHandle create(int pid) {
    if (SystemInfo.isWindows) {
      return new WindowsProcessHandle(pid);
    } else if (SystemInfo.isAlternateUnix || SystemInfo.isOtherAlternateUnix) {
      return new AlternateUnixProcessHandle(pid);
    } else {
      return new UnixProcessHandle(pid);
    }
  }
}
