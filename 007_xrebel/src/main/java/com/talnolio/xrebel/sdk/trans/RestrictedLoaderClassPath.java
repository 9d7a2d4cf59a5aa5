/*
 * Resolves class files through a class loader held by a weak reference, so this path does not keep
 * the loader reachable; once the loader is collected, lookups return null as not found. When a
 * security manager is present, each lookup runs privileged under the access control context
 * captured at construction instead of the caller's. close clears both fields.
 */
package com.talnolio.xrebel.sdk.trans;

import com.talnolio.xrebel.bundled.javassist.ClassPath;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;

public class RestrictedLoaderClassPath implements ClassPath {

  private AccessControlContext acc;
  private WeakReference<ClassLoader> clref;

  public RestrictedLoaderClassPath(ClassLoader cl) {
    this.clref = new WeakReference<ClassLoader>(cl);
    // Captured now, so later privileged lookups carry the permissions of the code that built this
    // path.
    this.acc = AccessController.getContext();
  }

  @Override
  public String toString() {
    Object cl = null;
    if (this.clref != null) {
      cl = this.clref.get();
    }
    return cl == null ? "<null>" : cl.toString();
  }

  @Override
  public InputStream openClassfile(String classname) {
    // ClassLoader resource names take no leading slash, e.g. a.b.C becomes a/b/C.class.
    final String cname = classname.replace('.', '/') + ".class";
    final ClassLoader cl = this.clref.get();
    if (cl == null) {
      return null; // not found
    } else {
      if (System.getSecurityManager() == null) {
        return cl.getResourceAsStream(cname);
      }
      return AccessController.doPrivileged(new PrivilegedAction<InputStream>() {
        @Override
        public InputStream run() {
          return cl.getResourceAsStream(cname);
        }
      }, acc);
    }
  }

  @Override
  public URL find(String classname) {
    final String cname = classname.replace('.', '/') + ".class";
    final ClassLoader cl = this.clref.get();
    if (cl == null) {
      return null; // not found
    } else {
      if (System.getSecurityManager() == null) {
        return cl.getResource(cname);
      }
      return AccessController.doPrivileged(new PrivilegedAction<URL>() {
        @Override
        public URL run() {
          return cl.getResource(cname);
        }
      }, acc);
    }
  }

  @Override
  public void close() {
    this.clref = null;
    this.acc = null;
  }
}
