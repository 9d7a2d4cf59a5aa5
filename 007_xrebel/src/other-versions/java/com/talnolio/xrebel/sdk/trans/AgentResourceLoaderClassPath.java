/*
 * Lets Javassist look up class files through the agent's resource loader. A dotted class name is
 * turned into a slash-separated .class path, and the stream or URL is fetched directly or, when a
 * SecurityManager is installed, inside doPrivileged with the access context captured at
 * construction. A missing stream becomes a NotFoundException, while find returns whatever URL the
 * loader gives, null included.
 */
package com.talnolio.xrebel.sdk.trans;

import com.talnolio.xrebel.bundled.javassist.ClassPath;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.sdk.AgentResourceLoader;

import java.io.InputStream;
import java.net.URL;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * {@link ClassPath} which calls into {@link AgentResourceLoader} to obtain
 * class files.
 * 
 */
public class AgentResourceLoaderClassPath implements ClassPath {

  private final AgentResourceLoader resourceLoader;
  private final AccessControlContext acc;

  public AgentResourceLoaderClassPath(AgentResourceLoader resourceLoader) {
    this.resourceLoader = resourceLoader;
    // Captured once here so that privileged lookups are limited by the context in effect when this
    // object was built, not by whichever caller later triggers them.
    this.acc = AccessController.getContext();
  }

  @Override
  public String toString() {
    return "<agent>";
  }

  @Override
  public InputStream openClassfile(final String className) throws NotFoundException {
    // For example, com.foo.Bar becomes com/foo/Bar.class.
    final String cname = className.replace('.', '/') + ".class";

    // Only use AccessController if we have SecurityManager.

    if (System.getSecurityManager() == null) {
      return orThrow(className, resourceLoader.getAgentResourceAsStream(cname));
    } else {
      return orThrow(className, AccessController.doPrivileged(new PrivilegedAction<InputStream>() {
        @Override
        public InputStream run() {
          return resourceLoader.getAgentResourceAsStream(cname);
        }
      }, acc));
    }
  }

  /**
   * Turns a null stream from the loader into a NotFoundException carrying the dotted class name.
   */
  private InputStream orThrow(String className, InputStream inputStream) throws NotFoundException {
    if (inputStream != null) {
      return inputStream;
    } else {
      throw new NotFoundException(className);
    }
  }

  @Override
  public URL find(final String className) {
    final String cname = className.replace('.', '/') + ".class";

    // Only use AccessController if we have SecurityManager.

    if (System.getSecurityManager() == null) {
      return resourceLoader.getAgentResource(cname);
    } else {
      return AccessController.doPrivileged(new PrivilegedAction<URL>() {
        @Override
        public URL run() {
          return resourceLoader.getAgentResource(cname);
        }
      }, acc);
    }
  }

  @Override
  public void close() {
    // No-op
  }

}
