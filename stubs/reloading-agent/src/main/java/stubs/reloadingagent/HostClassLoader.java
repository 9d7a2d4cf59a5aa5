/*
 * Stand-in host logic of the class-reloading agent that hosts 019_jackson3 (not in the repository).
 */
package stubs.reloadingagent;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLClassLoader;

/**
 * An application class loader as the host sees it: classes in its own jars are loaded here first
 * (before the parent), and each one passes through the registered processors as it loads.
 */
public class HostClassLoader extends URLClassLoader {

  public HostClassLoader(URL[] urls, ClassLoader parent) {
    super(urls, parent);
  }

  @Override
  protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
    synchronized (getClassLoadingLock(name)) {
      Class<?> c = findLoadedClass(name);
      // Child-first, unlike URLClassLoader's default, which asks the parent first; only java.*
      // classes go straight to the parent.
      if (c == null && !name.startsWith("java.")) {
        try {
          c = findClass(name);
        }
        catch (ClassNotFoundException e) {
          // not in this loader's jars: the parent's
        }
      }
      if (c == null) {
        c = getParent().loadClass(name);
      }
      if (resolve) {
        resolveClass(c);
      }
      return c;
    }
  }

  @Override
  protected Class<?> findClass(String name) throws ClassNotFoundException {
    URL url = findResource(name.replace('.', '/') + ".class");
    if (url == null) {
      throw new ClassNotFoundException(name);
    }
    byte[] bytes;
    try (InputStream in = url.openStream()) {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[8192];
      for (int n; (n = in.read(buf)) > 0; ) {
        out.write(buf, 0, n);
      }
      bytes = out.toByteArray();
    }
    catch (IOException e) {
      throw new ClassNotFoundException(name, e);
    }
    bytes = HostIntegration.INSTANCE.process(this, name, bytes);
    return defineClass(name, bytes, 0, bytes.length);
  }
}
