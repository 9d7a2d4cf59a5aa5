/*
 * Lets Javassist locate class files through a given class loader, held by a weak reference so this
 * class path does not keep the loader alive. The constructor captures the creator's
 * AccessControlContext. With a SecurityManager installed, both lookups run as privileged actions
 * in that captured context, so resource access is checked against the code that built this object
 * rather than a later caller. Once the loader has been collected, both lookups return null.
 */
package com.talnolio.xrebel.sdk.trans;

import com.talnolio.xrebel.bundled.javassist.ClassPath;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.PerformanceMonitor;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * A restricted version of LoaderClassPath that takes into regard
 * security with AccessControlContext and PrivilegedAction.
 */
public class RestrictedLoaderClassPath implements ClassPath {
  private AccessControlContext acc;
  private WeakReference<ClassLoader> clref;

  public RestrictedLoaderClassPath(ClassLoader cl) {
    clref = new WeakReference<ClassLoader>(cl);
    acc = AccessController.getContext();
  }

  public String toString() {
    Object cl = null;
    // clref is null after close, so toString then reports "<null>".
    if (clref != null) cl = clref.get();
    return cl == null ? "<null>" : cl.toString();
  }

  public InputStream openClassfile(String classname) {
    // No leading slash, because ClassLoader resource names are already absolute, so "a.b.C"
    // becomes "a/b/C.class".
    final String cname = classname.replace('.', '/') + ".class";
    // Reading the referent once into a final local keeps the loader strongly reachable, so it
    // cannot be cleared between the null check and the lookup.
    final ClassLoader cl = clref.get();
    if (cl == null) {
        return null;
    }
    if (System.getSecurityManager() == null) {
        return cl.getResourceAsStream(cname);
    } else {
        return (InputStream)AccessController.doPrivileged(new PrivilegedAction<InputStream>() {
            public InputStream run() {
                return cl.getResourceAsStream(cname);
            }
        }, acc);
    }
  }

  public URL find(String classname) {
    PerformanceMonitor m = LoggerFactory.getInstance().createMonitor("RestrictedLoaderClassPath#find");
    try {
      final String cname = classname.replace('.', '/') + ".class";
      final ClassLoader cl = (ClassLoader) clref.get();
      if (cl == null) {
        return null;
      }
      if (System.getSecurityManager() == null) {
        return cl.getResource(cname);
      } else {
        return (URL) AccessController.doPrivileged(new PrivilegedAction<URL>() {
          public URL run() {
              return cl.getResource(cname);
          }
        }, acc);
      }
    } finally {
      if (m != null) {
        m.stop();
      }
    }
  }

  public void close() {
    clref = null;
    acc = null;
  }

}
