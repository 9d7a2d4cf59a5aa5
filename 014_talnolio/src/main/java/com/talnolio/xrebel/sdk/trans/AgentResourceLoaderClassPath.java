/*
 * Adapts an AgentResourceLoader to the bundled javassist ClassPath interface, turning a dotted
 * class name into a slash-separated .class resource path and asking the agent for a stream or URL.
 * The access control context captured at construction is reused for every lookup made while a
 * security manager is installed.
 */
package com.talnolio.xrebel.sdk.trans;

import com.talnolio.xrebel.bundled.javassist.ClassPath;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.util.AgentResourceLoader;

import java.io.InputStream;
import java.net.URL;
import java.security.AccessControlContext;
import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * A ClassPath instance to use the agent as a class repository.
 */
public class AgentResourceLoaderClassPath implements ClassPath {

  private final AgentResourceLoader resourceLoader;
  private final AccessControlContext acc;

  public AgentResourceLoaderClassPath(AgentResourceLoader resourceLoader) {
    this.resourceLoader = resourceLoader;
    // Captured once here and passed to doPrivileged by both lookups, so permission checks use the
    // context in effect when this path was created, not that of whichever code calls later.
    this.acc = AccessController.getContext();
  }

  @Override
  public String toString() {
    return "<agent>";
  }

  @SuppressWarnings("UnusedDeclaration")
  @Override
  public InputStream openClassfile(String classname) throws NotFoundException {
    // For example "a.b.C" becomes "a/b/C.class".
    final String cname = classname.replace('.', '/') + ".class";

    if(System.getSecurityManager() == null) {
      return orThrow(classname, resourceLoader.getAgentResourceAsStream(cname));
    } else {
      return orThrow(classname, AccessController.doPrivileged(new PrivilegedAction<InputStream>() {
        @Override
        public InputStream run() {
          return resourceLoader.getAgentResourceAsStream(cname);
        }
      }, acc));
    }
  }

  /**
   * Turns a null stream into NotFoundException carrying the original dotted name, so openClassfile
   * never returns null.
   */
  private InputStream orThrow(String classname, InputStream value) throws NotFoundException {
    if(value != null) {
      return value;
    }
    throw new NotFoundException(classname);
  }

  @SuppressWarnings("UnusedDeclaration")
  @Override
  public URL find(String classname) {
    // Unlike openClassfile, the loader's result is returned as is, with no NotFoundException.
    final String cname = classname.replace('.', '/') + ".class";

    if(System.getSecurityManager() == null) {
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

}
