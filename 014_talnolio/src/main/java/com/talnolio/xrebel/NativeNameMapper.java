/*
 * Maps a Java method to a native function name. When the method name ends in neither W nor A, it
 * asks the library for the name with this mapper's suffix appended. If that lookup fails, it keeps
 * the plain method name.
 */
package com.talnolio.xrebel;

import java.lang.reflect.Method;

public class NativeNameMapper implements FunctionNameMapper {

  /**
   * Shared instances: UNICODE_MAPPER appends W and ANSI_MAPPER appends A.
   */
  public static final FunctionNameMapper UNICODE_MAPPER = new NativeNameMapper(true);
  public static final FunctionNameMapper ANSI_MAPPER = new NativeNameMapper(false);

  private final String suffix;

  protected NativeNameMapper(boolean unicode) {
    this.suffix = unicode ? "W" : "A";
  }

  @Override
  public String nativeMethodName(NativeLibraryHandle library, Method m) {
    String nativeName = m.getName();

    if (!nativeName.endsWith("W") && !nativeName.endsWith("A")) {
      try {
        // The name is replaced only when the lookup succeeds; an UnsatisfiedLinkError leaves the
        // plain name in place.
        nativeName = library.getFunction(nativeName + suffix, 63).getName();
      }
      catch (UnsatisfiedLinkError e) {
        // ignore
      }
    }
    return nativeName;
  }

}
