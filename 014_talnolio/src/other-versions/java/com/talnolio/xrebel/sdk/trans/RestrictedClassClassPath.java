/*
 * Finds class files as resources through a given Class, Object by default, by turning a dotted
 * name into an absolute .class path. When a security manager is installed, each lookup is wrapped
 * in SecurityController.doWithoutSecurityManager. close drops the class reference.
 */
package com.talnolio.xrebel.sdk.trans;

import com.talnolio.xrebel.bundled.javassist.ClassPath;
import com.talnolio.xrebel.security.sdk.SecurityController;

import java.io.InputStream;
import java.net.URL;
import java.security.PrivilegedAction;

/**
 * A ClassPath instance that looks up class files as resources relative to a given class.
 */
public class RestrictedClassClassPath implements ClassPath {

  /**
   * Not final, because close clears it; the anonymous actions read the field when they run.
   */
  private Class<?> thisClass = Object.class;

  public RestrictedClassClassPath(Class<?> clazz) {
    thisClass = clazz;
  }

  public RestrictedClassClassPath() {
  }

  @SuppressWarnings("UnusedDeclaration")
  public InputStream openClassfile(final String jarname) {
    if(System.getSecurityManager() == null) {
      // The leading slash makes the path absolute rather than relative to thisClass's package,
      // e.g. "a.b.C" looks up "/a/b/C.class".
      return thisClass.getResourceAsStream("/" + jarname.replace('.', '/') + ".class");
    } else {
      return SecurityController.doWithoutSecurityManager(new PrivilegedAction<InputStream>() {
        @Override
        public InputStream run() {
          return thisClass.getResourceAsStream("/" + jarname.replace('.', '/') + ".class");
        }
      });
    }
  }

  @SuppressWarnings("UnusedDeclaration")
  public URL find(final String jarname) {
    if(System.getSecurityManager() == null) {
      return thisClass.getResource("/" + jarname.replace('.', '/') + ".class");
    } else {
      return SecurityController.doWithoutSecurityManager(new PrivilegedAction<URL>() {
        @Override
        public URL run() {
          return thisClass.getResource("/" + jarname.replace('.', '/') + ".class");
        }
      });
    }
  }

  /**
   * After close, thisClass is null and both lookups throw NullPointerException, so close must be
   * the last call.
   */
  public void close() {
    thisClass = null;
  }

}
