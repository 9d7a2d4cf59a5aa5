/*
 * Locates the Geronimo server delegate attached to a WTP server and exposes its VM argument string
 * through reflection, so no Geronimo class is needed at compile time. getDelegateClasses loads the
 * known delegate class names once and caches the ones that load. get asks the server for an
 * adapter of each cached class in turn and wraps the first one found. The wrapper looks up
 * getVMArgs and setVMArgs(String) on the delegate's runtime class and turns reflection failures
 * into CoreException.
 */
package com.talnolio.eclipse.launcher.wtp.containers.geronimo;

import com.talnolio.eclipse.launcher.plugin.RebelLauncherPlugin;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.wst.server.core.IServerAttributes;

public class GeronimoDelegates {
  private static final String[] GERONIMO_DELEGATE_CLASSES = {
      "org.apache.geronimo.st.v21.core.GeronimoServerDelegate",
      "org.apache.geronimo.st.v11.core.GeronimoServerDelegate",
      "org.apache.geronimo.st.core.GeronimoServerDelegate",
      "org.apache.geronimo.st.v30.core.GeronimoServerDelegate"
  };

  /**
   * Guards the one-time load in getDelegateClasses; both fields are only read and written inside
   * that synchronized method.
   */
  private static boolean initialized = false;
  private static Class<?>[] foundDelegateClasses;

  private static synchronized Class<?>[] getDelegateClasses() {
    if (!initialized) {
      List<Class<?>> loadedClasses = new ArrayList<Class<?>>();
      for (String delegateClassName : GERONIMO_DELEGATE_CLASSES) {
        try {
          Class<?> delegateClass = Class.forName(delegateClassName);
          loadedClasses.add(delegateClass);
        } catch (Exception e) {
          // ignore
        }
      }
      foundDelegateClasses = loadedClasses.toArray(new Class<?>[loadedClasses.size()]);
      initialized = true;
    }
    return foundDelegateClasses;
  }

  public static GeronimoDelegateWrapper get(IServerAttributes server) {
    for (Class<?> delegateClass : getDelegateClasses()) {
      Object delegate = server.loadAdapter(delegateClass, new NullProgressMonitor());
      if (delegate != null) {
        return new GeronimoDelegateWrapper(delegate);
      }
    }
    // Reached when no class loaded or the server has no adapter for any of them.
    throw new RuntimeException(
        "Unable to find any known GeronimoServerDelegate for server: " + server);
  }

  public static class GeronimoDelegateWrapper {

    private final Object delegate;
    private final Method getVMArgs;
    private final Method setVMArgs;

    public GeronimoDelegateWrapper(Object delegate) {
      this.delegate = delegate;
      try {
        getVMArgs = delegate.getClass().getMethod("getVMArgs");
        setVMArgs = delegate.getClass().getMethod("setVMArgs", String.class);
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
    }

    public String getVMArguments() throws CoreException {
      try {
        String value = (String) getVMArgs.invoke(delegate);
        // A null from the delegate becomes an empty string, so callers parsing the result need no
        // null check.
        return value != null ? value : "";
      } catch (Exception e) {
        throw RebelLauncherPlugin.createCoreException("Error getting Geronimo VM args", e);
      }
    }

    public void setVMArguments(String newArgs) throws CoreException {
      try {
        setVMArgs.invoke(delegate, newArgs);
      } catch (Exception e) {
        throw RebelLauncherPlugin.createCoreException("Error setting Geronimo VM args", e);
      }
    }

  }
}
