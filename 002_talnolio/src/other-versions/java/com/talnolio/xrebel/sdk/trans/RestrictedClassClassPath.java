/*
 * Lets Javassist locate class files as resources of one anchor class, which is Object unless
 * another is given. Both lookups turn a dotted class name into a resource path. They read it
 * directly when no SecurityManager is installed, and otherwise through
 * SecurityController.doWithoutSecurityManager. find also times itself with a performance monitor,
 * and close drops the anchor class.
 */
package com.talnolio.xrebel.sdk.trans;

import com.talnolio.xrebel.bundled.javassist.ClassPath;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.PerformanceMonitor;
import com.talnolio.xrebel.sdk.SecurityController;

import java.io.InputStream;
import java.net.URL;
import java.security.PrivilegedAction;

/**
 * A restricted version of ClassClassPath that takes into regard security with PrivilegedAction.
 */
public class RestrictedClassClassPath implements ClassPath {
  private Class<?> thisClass;

  public RestrictedClassClassPath(Class<?> thisClass) {
    this.thisClass = thisClass;
  }

  public RestrictedClassClassPath() {
    this(Object.class);
  }

  public InputStream openClassfile(String classname) {
    // The leading slash makes the path absolute, so "a.b.C" becomes "/a/b/C.class" instead of
    // being resolved relative to the anchor class's package.
    final String jarname = "/" + classname.replace('.', '/') + ".class";
    if (System.getSecurityManager() == null) {
        return thisClass.getResourceAsStream(jarname);
    } else {
        return SecurityController.doWithoutSecurityManager(new PrivilegedAction<InputStream>() {
            public InputStream run() {
                return thisClass.getResourceAsStream(jarname);
            }
        });
    }
  }

  public URL find(String classname) {
    PerformanceMonitor m = LoggerFactory.getInstance().createMonitor("RestrictedClassClassPath#find");
    try {
      final String jarname = "/" + classname.replace('.', '/') + ".class";
      if (System.getSecurityManager() == null) {
        return thisClass.getResource(jarname);
      } else {
        return SecurityController.doWithoutSecurityManager(new PrivilegedAction<URL>(){
            public URL run() {
                return thisClass.getResource(jarname);
            }
        });
      }
    } finally {
      // stop runs in finally so the timing ends even when the lookup throws; the null check covers
      // a factory that hands back no monitor.
      if (m != null) {
        m.stop();
      }
    }
  }

  public void close() {
    thisClass = null;
  }

}
