/*
 * Declares two kernel32 functions; passing GetCurrentProcess's handle to GetProcessId yields the
 * calling process's numeric id.
 */
package com.talnolio.xrebel.bundled.org.zeroturnaround.process.win;

import com.talnolio.xrebel.z;

public abstract interface Kernel32
  extends W32API
{
  public static final Kernel32 INSTANCE = (Kernel32)z.a("kernel32", Kernel32.class, DEFAULT_OPTIONS);
  
  public abstract W32API.HANDLE GetCurrentProcess();
  
  public abstract int GetProcessId(W32API.HANDLE paramHANDLE);
}
