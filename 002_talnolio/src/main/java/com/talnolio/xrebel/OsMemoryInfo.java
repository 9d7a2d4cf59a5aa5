/*
 * Reports free physical memory through the platform's operating system management bean. On first
 * use it fetches the bean, logs the processor count, and searches the bean's class, its interfaces
 * and its superclasses for a known vendor interface. It looks up getFreePhysicalMemorySize on that
 * interface and calls it by reflection. When no such interface or method exists, or the call
 * fails, the result is -1.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.modules.LazyInitializable;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.util.HashSet;

@Singleton
public final class OsMemoryInfo implements FreeMemoryProvider, LazyInitializable {
  private static final Logger log = LoggerFactory.getLogger("OS");

  /**
   * Interface names checked by findMXBeanInterface; the method is looked up on the matching
   * interface, not on the bean's own class.
   */
  private static final HashSet<String> mxBeanNames = new HashSet<String>();
  static {
    mxBeanNames.add("com.sun.management.OperatingSystemMXBean");
    mxBeanNames.add("com.ibm.lang.management.OperatingSystemMXBean");
  }

  private volatile OperatingSystemMXBean osBean;
  private volatile Method freeMemoryMethod;
  private volatile boolean errorLogged = false;

  public long getFreePhysicalMemory() {
    initialize();
    return invokeFreeMemory();
  }

  public void lazyInitialize() {
    initialize();
  }

  private synchronized void initialize() {
    // Runs once: later calls see osBean set and skip the block, even when no method was found, so
    // the search is not repeated.
    if (osBean == null) {
      osBean = ManagementFactory.getOperatingSystemMXBean();
      log.info("Number of available processors: " + osBean.getAvailableProcessors());
      final Class<?> beanClass = findMXBeanInterface(osBean.getClass());
      if (beanClass != null)
        try {
          freeMemoryMethod = beanClass.getMethod("getFreePhysicalMemorySize");
        } catch (NoSuchMethodException e) {
          log.info("getFreePhysicalMemorySize method is not present in {} (interface {})", osBean.getClass(), beanClass);
        } catch (Exception e) {
          log.error("Problem initializing off-heap memory info for class " + osBean.getClass(), e);
        }
    }
  }

  /**
   * Depth-first: each interface and its super-interfaces are checked before moving to the
   * superclass, and the search returns null at Object.
   */
  private Class<?> findMXBeanInterface(Class<?> clazz) {
    if (clazz == null || clazz == Object.class) return null;
    for (Class<?> i : clazz.getInterfaces()) {
      String name = i.getName();
      if (mxBeanNames.contains(name))
      return i;
      Class<?> j = findMXBeanInterface(i);
      if (j != null) return j;
    }
    return findMXBeanInterface(clazz.getSuperclass());     
  }
  
  private long invokeFreeMemory() {
    if (osBean == null || freeMemoryMethod == null) return -1;
    try {
      // The reflective result is cast to Long and unboxed.
      return (Long) freeMemoryMethod.invoke(osBean);
    } catch (Exception e) {
      // Logs only the first failure, so repeated calls do not flood the log.
      if (!errorLogged) {
        errorLogged = true;
        log.error("Error invoking getFreePhysicalMemorySize method", e);
      }

      return -1;
    }
  }
}
