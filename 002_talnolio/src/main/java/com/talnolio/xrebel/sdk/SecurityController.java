/*
 * Static helpers that bracket work between SecurityManagerMonitor.enter and exit. The
 * doWithoutSecurityManager methods pair the two calls in try/finally, so exit runs even when the
 * action throws.
 */
package com.talnolio.xrebel.sdk;

import com.talnolio.xrebel.sdk.util.SecurityManagerMonitor;

import java.security.PrivilegedAction;
import java.security.PrivilegedActionException;
import java.security.PrivilegedExceptionAction;

public final class SecurityController {

  public static void disableSecurityManager() {
    SecurityManagerMonitor.enter();
  }

  public static void enableSecurityManager() {
    SecurityManagerMonitor.exit();
  }

  public static <T> T doWithoutSecurityManager(PrivilegedAction<T> action) {
    disableSecurityManager();
    try {
      return action.run();
    }
    finally {
      enableSecurityManager();
    }
  }

  /**
   * Any exception from the action, checked or unchecked, is wrapped in PrivilegedActionException.
   */
  public static <T> T doWithoutSecurityManager(PrivilegedExceptionAction<T> action) throws PrivilegedActionException {
    disableSecurityManager();
    try {
      return action.run();
    }
    catch (Exception e) {
      throw new PrivilegedActionException(e);
    }
    finally {
      enableSecurityManager();
    }
  }

}
