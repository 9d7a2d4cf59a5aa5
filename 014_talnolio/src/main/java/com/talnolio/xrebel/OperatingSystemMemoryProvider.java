package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.modules.LazyInitializable;
import com.talnolio.xrebel.util.ReflectionHelper;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.util.HashSet;

/** 
 * Provides the free physical memory size reported by the platform <i>OperatingSystemMXBean</i>.
 * <p>
 * {@link OperatingSystemMXBean} itself does not expose this value, so the vendor specific interface
 * of the bean is looked up and its <i>getFreePhysicalMemorySize</i> method is invoked through reflection.
 * </p>
 */
@Singleton
public final class OperatingSystemMemoryProvider implements LongValueProvider, 
                                                            LazyInitializable {
  private static final Logger log = LoggerFactory.getLogger("OS");
  
  /**
   * Names of vendor interfaces that declare getFreePhysicalMemorySize; the bean's class is matched
   * against this set.
   */
  private static final HashSet<String> knownOsInterfaces = new HashSet<String>();

  /**
   * Both fields are written only under the initialize lock and read without it, hence volatile.
   */
  private volatile OperatingSystemMXBean osBean;
  private volatile Method             freeMemoryMethod;

  /**
   * Limits logging of invocation failures to the first one, so a failing bean does not flood the
   * log on every read.
   */
  private volatile boolean            errorLogged        = false;

  static {
    knownOsInterfaces.add("com.sun.management.OperatingSystemMXBean");
    knownOsInterfaces.add("com.ibm.lang.management.OperatingSystemMXBean");
  }

  /**
   * Returns the free physical memory size.
   * 
   * @return free physical memory size, or -1 if it cannot be read.
   */
  @Override
  public long getValue() {
    initialize();
    return readFreePhysicalMemory();
  }
  
  @Override
  public void lazyInitialize() {
    initialize();
  }

  /**
   * Runs once: after osBean is set, later calls return at once even if no method was found, so
   * lookup is never retried.
   */
  private synchronized void initialize() { // protects class fields from concurrent initialization
    if ( osBean == null ) {
      osBean = ManagementFactory.getOperatingSystemMXBean();
      log.info( "Number of available processors: " + osBean.getAvailableProcessors() );

      // A null result means a JVM whose bean implements none of the known interfaces;
      // readFreePhysicalMemory then always returns -1.
      Class knownInterface = ReflectionHelper.getKnownInterface( osBean.getClass(), knownOsInterfaces );
      if ( knownInterface != null ) {
        try {
          freeMemoryMethod = knownInterface.getMethod( "getFreePhysicalMemorySize" );
        } catch ( NoSuchMethodException e ) {
          log.info( "getFreePhysicalMemorySize method is not present in {} (interface {})", osBean.getClass(), knownInterface );
        } catch ( Exception e ) {
          log.error( "Problem initializing off-heap memory info for class " + osBean.getClass(), e );
        }

      } 
    }
  }

  private long readFreePhysicalMemory() {
    if ( osBean == null || freeMemoryMethod == null ) {
      return -1;
    }

    try {
      // The interface method returns a primitive long, which reflection boxes as Long.
      return (Long) freeMemoryMethod.invoke( osBean );
    } catch ( Exception e ) {
      if ( !errorLogged ) {
        errorLogged = true;
        log.error( "Error invoking getFreePhysicalMemorySize method", e );
      }
    }

    return -1;
  }

}
