/*
 * Reads class files and their URLs from a class loader held only through a weak reference, so this
 * path does not keep the loader reachable. Lookups return null once the loader has been collected.
 * When a security manager is installed, they run in doPrivileged with the access control context
 * captured at construction. close clears both references.
 */
package com.talnolio.xrebel.sdk.trans;

import com.talnolio.xrebel.bundled.javassist.ClassPath;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * A ClassPath instance for use with a weakly referenced ClassLoader
 */
public class RestrictedLoaderClassPath implements ClassPath {
  private AccessControlContext acc;
  private WeakReference<ClassLoader> clref;
  private static final Logger log = LoggerFactory.getLogger("ClassLoader");

  public RestrictedLoaderClassPath(ClassLoader cl) {
    // A weak reference lets the loader be garbage collected while this path is still registered.
    clref = new WeakReference<ClassLoader>(cl);
    acc = AccessController.getContext();
  }

  @Override
  public String toString() {
    ClassLoader cl = null;
    if (clref != null)
      cl = clref.get();
    // Also reached after close, when clref is null.
    return cl == null ? "<null>" : cl.toString();
  }

  @SuppressWarnings("UnusedDeclaration")
  @Override
  public InputStream openClassfile(final String classname) {
    final String cname = classname.replace('.', '/') + ".class";
    // Read once into a strong local so the loader cannot be collected between the null check and
    // the lookup.
    final ClassLoader cl = clref.get();
    if (cl == null)
      return null; // not found
    else {
      if(System.getSecurityManager() == null) {
        try {
          // Only this branch catches and logs failures; in the privileged branch any exception
          // propagates to the caller.
          return cl.getResourceAsStream(cname);
        } catch(Exception e) {
          log.warn("Failed to get resource stream from ClassLoader", e);
          return null;
        }
      } else {
        return AccessController.doPrivileged(new PrivilegedAction<InputStream>() {
            @Override
            public InputStream run() {
                return cl.getResourceAsStream(cname);
            }}, acc);
      }
    }
  }

  @SuppressWarnings("UnusedDeclaration")
  @Override
  public URL find(final String classname) {
    final String cname = classname.replace('.', '/') + ".class";
    final ClassLoader cl = clref.get();
    if (cl == null)
      return null; // not found
    else {
      if(System.getSecurityManager() == null) {
        // find has no catch in either branch, so loader exceptions reach the caller.
        return cl.getResource(cname);
      } else {
        return AccessController.doPrivileged(new PrivilegedAction<URL>() {
          @Override
          public URL run() {
            return cl.getResource(cname);
          }
        }, acc);
      }
    }
  }

  /**
   * After close, openClassfile and find throw NullPointerException on clref; only toString checks
   * it for null.
   */
  public void close() {
    clref = null;
    acc = null;
  }
}
