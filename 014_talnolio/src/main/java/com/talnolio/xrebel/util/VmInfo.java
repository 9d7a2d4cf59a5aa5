/*
 * Exposes flags about the running JVM, each read once at class initialization, and checks for an
 * IBM runtime. That check uses the java.vendor property when it is set and otherwise looks up a
 * System method reflectively inside a privileged action.
 */
package com.talnolio.xrebel.util;

import com.talnolio.xrebel.sdk.security.PrivilegedTypedExceptionAction;

import java.lang.reflect.Method;

import static com.talnolio.xrebel.SystemAccess.getSystemProperty;
import static com.talnolio.xrebel.sdk.security.PrivilegedActions.runWithCheckedException;

public class VmInfo {

  /**
   * Static finals are evaluated once when the class loads, so later property changes are not
   * reflected here.
   */
  public static final boolean isVendorIBM = getSystemProperty("java.vm.vendor").contains("IBM Corporation");
  public static final boolean jrockitVm = getSystemProperty("java.vm.name").contains("JRockit");
  public static final String vmVersion = getSystemProperty("java.vm.version");
  public static final boolean isSecurityManagerEnabled = System.getSecurityManager() != null;

  public static boolean checkIBMJava() {
    String vendor = getSystemProperty("java.vendor");
    if (vendor != null)
      return vendor.contains("IBM");
    // without a vendor property, fall back to probing for an IBM-specific method
    try {
      runWithCheckedException(new PrivilegedTypedExceptionAction<Method, NoSuchMethodException>() {
        @Override
        public Method run() throws NoSuchMethodException {
          return System.class.getDeclaredMethod("setFieldImpl", String.class, Object.class);
        }
      });
      // Reached only when the method lookup did not throw.
      return true;
    } catch (NoSuchMethodException e) {
      return false;
    }
  }
}
