/*
 * Names the first few Windows system error codes as int constants, with NO_ERROR as zero.
 */
package com.talnolio.xrebel.bundled.org.zeroturnaround.process.win;

public abstract interface W32Errors
{
  public static final int NO_ERROR = 0;
  public static final int ERROR_INVALID_FUNCTION = 1;
  public static final int ERROR_FILE_NOT_FOUND = 2;
  public static final int ERROR_PATH_NOT_FOUND = 3;
}
