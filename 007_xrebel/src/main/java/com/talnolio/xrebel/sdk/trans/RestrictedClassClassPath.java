/*
 * Resolves class files as resources of one fixed class for a Javassist class pool, answering both
 * stream and URL lookups. When a security manager is installed, each lookup runs through
 * SecurityController.doWithoutSecurityManager; otherwise it calls the class directly. close clears
 * the class reference, so lookups belong before it.
 */
package com.talnolio.xrebel.sdk.trans;

import com.talnolio.xrebel.bundled.javassist.ClassPath;
import com.talnolio.xrebel.sdk.SecurityController;

import java.io.InputStream;
import java.net.URL;
import java.security.PrivilegedAction;

public class RestrictedClassClassPath implements ClassPath {

  private Class<?> thisClass;

  public RestrictedClassClassPath(Class<?> thisClass) {
    this.thisClass = thisClass;
  }

  public RestrictedClassClassPath() {
    this(Object.class);
  }

  @Override
  public InputStream openClassfile(String className) {
    // The leading slash makes the name absolute, so a.b.C maps to /a/b/C.class rather than to a
    // path under the class's own package.
    final String jarname = "/" + className.replace('.', '/') + ".class";

    if (System.getSecurityManager() == null) {
      return this.thisClass.getResourceAsStream(jarname);
    }

    return SecurityController.doWithoutSecurityManager(new PrivilegedAction<InputStream>() {
      @Override
      public InputStream run() {
        return thisClass.getResourceAsStream(jarname);
      }
    });
  }

  @Override
  public URL find(String className) {
    final String jarname = "/" + className.replace('.', '/') + ".class";

    if (System.getSecurityManager() == null) {
      return this.thisClass.getResource(jarname);
    }

    return SecurityController.doWithoutSecurityManager(new PrivilegedAction<URL>() {
      @Override
      public URL run() {
        return thisClass.getResource(jarname);
      }
    });
  }

  @Override
  public void close() {
    this.thisClass = null;
  }
}
