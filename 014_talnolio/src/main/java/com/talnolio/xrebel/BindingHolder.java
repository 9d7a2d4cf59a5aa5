package com.talnolio.xrebel;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Holds what the boot-time class search is bound to: the custom-profiling registry and the
 * packages left out of the search.
 */
public class BindingHolder implements ClassLoaderSupport {

  private final ProfilingConfigRegistry registry;
  /**
   * Internal-name prefixes, e.g. "com/talnolio/xrebel/".
   */
  private final List<String> excludedPrefixes = new CopyOnWriteArrayList<String>();

  public BindingHolder(ProfilingConfigRegistry registry) {
    this.registry = registry;
  }

  @Override
  public void excludePackage(String packageName) {
    String prefix = packageName.replace('.', '/');
    excludedPrefixes.add(prefix.endsWith("/") ? prefix : prefix + "/");
  }

  @Override
  public boolean isExcluded(String className) {
    for (String prefix : excludedPrefixes) {
      if (className.startsWith(prefix)) {
        return true;
      }
    }
    return false;
  }
}
