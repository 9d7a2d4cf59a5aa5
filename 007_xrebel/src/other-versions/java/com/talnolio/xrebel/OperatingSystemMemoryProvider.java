/*
 * Reads the machine's free physical memory through the platform OperatingSystemMXBean. On the
 * first call, initialize fetches the bean and searches its class hierarchy for a known vendor
 * management interface. It then looks up getFreePhysicalMemorySize on that interface and invokes
 * it reflectively on each read. A result of -1 means the value is unavailable, and an invocation
 * failure is logged at most once per instance.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.modules.CoreModuleLazyInit;

import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.lang.reflect.Method;
import java.util.HashSet;

/**
 * Get free physical memory on the machine our app runs on.
 */
@com.talnolio.xrebel.bundled.com.google.inject.q
public final class OperatingSystemMemoryProvider implements FreeMemoryProvider, CoreModuleLazyInit {
    private static final Logger log = LoggerFactory.getLogger("OS");

    // com.sun is for Oracle/OpenJDK, com.ibm is for IBM JDK
    private static final HashSet<String> managementInterfaceNames = new HashSet<String>();
    static {
        managementInterfaceNames.add("com.sun.management.OperatingSystemMXBean");
        managementInterfaceNames.add("com.ibm.lang.management.OperatingSystemMXBean");
    }

    /**
     * Both fields are set only inside the synchronized initialize and read without a lock;
     * volatile makes the writes visible to those readers.
     */
    private volatile OperatingSystemMXBean osBean;
    private volatile Method freeMemoryMethod;
    // dont need to synchronize, visibility is enough
    private volatile boolean errorLogged = false;

    @Override
    public long getFreePhysicalMemory() {
        // Each call runs initialize; after the first run, its null check makes it a no-op.
        initialize();
        return readFreePhysicalMemory();
    }

    @Override
    public void lazyInitialize() {
        initialize();
    }

    private synchronized void initialize() {
        // Initialisation happens once: after osBean is set, a missing or failed method lookup is
        // not retried, so every later read returns -1.
        if (null == osBean) {
            this.osBean = ManagementFactory.getOperatingSystemMXBean();
            log.info("Number of available processors: " + osBean.getAvailableProcessors());

            // The method is looked up on the interface rather than the runtime class, whose own
            // class may not be accessible for reflection.
            Class<?> intf = findManagementInterface(osBean.getClass());
            if (intf != null) {
                try {
                    this.freeMemoryMethod = intf.getMethod("getFreePhysicalMemorySize");
                } catch (NoSuchMethodException e) {
                    log.info("getFreePhysicalMemorySize method is not present in {} (interface {})", osBean.getClass(), intf);
                } catch (Exception e) {
                    log.error("Problem initializing off-heap memory info for class " + osBean.getClass(), e);
                }
            }
        }
    }

    /**
     * Depth-first search: each directly implemented interface is checked by name, then its
     * superinterfaces, before moving to the superclass. The search stops at null or Object.
     */
    private Class<?> findManagementInterface(Class<?> c) {
        if (null == c || c == Object.class) {
            return null;
        }

        for (Class<?> intf : c.getInterfaces()) {
            String name = intf.getName();
            if (managementInterfaceNames.contains(name)) {
                return intf;
            }
            intf = findManagementInterface(intf);
            if (intf != null) {
                return intf;
            }
        }
        return findManagementInterface(c.getSuperclass());
    }

    private long readFreePhysicalMemory() {
        // Also covers a bean with no matching interface, where freeMemoryMethod stays null.
        if (osBean == null || freeMemoryMethod == null) {
            return -1;
        }

        try {
            // The interface method returns a long, which reflection boxes, hence the cast and
            // unboxing.
            return (Long) freeMemoryMethod.invoke(osBean);
        } catch (Exception e) {
            // The flag is set before logging, so concurrent failures may log more than once but
            // later ones do not.
            if (!errorLogged) {
                // log the error only once
                errorLogged = true;
                log.error("Error invoking getFreePhysicalMemorySize method", e);
            }
            return -1;
        }
    }
}
