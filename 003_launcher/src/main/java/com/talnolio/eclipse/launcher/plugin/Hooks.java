/*
 * Finds the contributions registered under an extension point id and creates each one through the
 * Eclipse registry, checking it against the expected type. getHookOpt expects at most one
 * contribution: it returns null when there is none and throws when there are several. getHookList
 * creates every contribution into a list. Both read the implementation class from the class
 * attribute unless another attribute name is given.
 */
package com.talnolio.eclipse.launcher.plugin;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.Platform;

public class Hooks {

  public static final String DEFAULT_HOOK_CLASS_PROPERTY = "class";

  public static <T> T getHookOpt(Class<T> klass, String extensionId) {
    return getHookOpt(klass, extensionId, DEFAULT_HOOK_CLASS_PROPERTY);
  }

  public static <T> List<T> getHookList(Class<T> klass, String extensionId) {
    return getHookList(klass, extensionId, DEFAULT_HOOK_CLASS_PROPERTY);
  }

  public static <T> T getHookOpt(Class<T> klass, String extensionId, String classProperty) {
    IConfigurationElement[] providers = Platform.getExtensionRegistry().getConfigurationElementsFor(extensionId);
    if (providers == null || providers.length == 0) return null;

    // Several contributions are an error; the method never picks one of them.
    if (providers.length > 1) {
      throw new IllegalStateException("Multiple Hooks present where one expected for class: " + klass.getName());
    }

    try {
      Object provider = providers[0].createExecutableExtension(classProperty);
      // The IllegalStateException for a wrong type is itself caught by the catch below. It is
      // rethrown as "Unable to create hook", with the type message kept as its cause.
      if (klass.isAssignableFrom(provider.getClass())) return (T) provider;
      else throw new IllegalStateException("Hook is not a " + klass.getName() + " (was: " + provider.getClass().getName() + ")");
    } catch (Exception e) {
      throw new IllegalStateException("Unable to create hook for " + klass.getName(), e);
    }
  }

  public static <T> List<T> getHookList(Class<T> klass, String extensionId, String classProperty) {
    IExtensionRegistry extensionRegistry = Platform.getExtensionRegistry();
    // A null registry yields an empty list.
    if (extensionRegistry == null) {
      return new ArrayList<T>();
    }

    IConfigurationElement[] providers = extensionRegistry.getConfigurationElementsFor(extensionId);
    List<T> providerList = new ArrayList<T>(providers.length);

    for (IConfigurationElement configElem : providers) {
      try {
        Object provider = configElem.createExecutableExtension(classProperty);
        // Only CoreException is rewrapped here, so a wrong type escapes as its own
        // IllegalStateException. Either failure aborts the whole list.
        if (klass.isInstance(provider))
          providerList.add((T) provider);
        else
          throw new IllegalStateException("Hook is not a " + klass.getName() + " (was: " + provider.getClass().getName() + ")");
      } catch (CoreException e) {
        throw new IllegalStateException("Unable to create hook for " + klass.getName(), e);
      }
    }

    return providerList;
  }
}
