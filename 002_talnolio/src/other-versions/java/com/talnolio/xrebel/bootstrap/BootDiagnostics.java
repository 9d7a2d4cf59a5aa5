/*
 * Writes boot-time diagnostic logs through the "Boot" logger. The constructor logs the primary
 * IPv4 address at debug level and the sorted system properties at info level.
 * logClassLoaderHierarchy and logVmArguments are called separately by the caller. Most steps catch
 * and log their own failures instead of throwing.
 */
package com.talnolio.xrebel.bootstrap;

import com.talnolio.xrebel.LocalAddresses;
import com.talnolio.xrebel.ArgumentList;
import com.talnolio.xrebel.Platform;
import com.talnolio.xrebel.RebelLoggerFactory;
import com.talnolio.xrebel.StringUtils;
import com.talnolio.xrebel.logging.RebelLogger;

import java.io.BufferedWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Method;
import java.net.Inet4Address;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/** Boottime diagnostics */
public class BootDiagnostics {

  /**
   * Package-visible, so BootstrapInitializer can log through the same "Boot" logger.
   */
  final RebelLogger logger;

  public BootDiagnostics(RebelLoggerFactory r) {
    this.logger = r.createLogger("Boot");
    // print local host address
    try {
      Inet4Address localhost = LocalAddresses.getPrimaryIpv4Address();
      logger.debug("Local IP: {}", localhost);
    } catch (Exception e) {
      logger.debug("Unable to get host address:", e);
    }
    // log system properties
    logSystemProperties();
  }

  /**
   * Called from the constructor; because the method is final, a subclass cannot override it. All
   * properties are built into one multi-line string, so they appear as a single info entry.
   */
  public final void logSystemProperties() {
    if (logger.isInfoEnabled()) {
      try {
        StringWriter stringWriter = new StringWriter();
        BufferedWriter w = new BufferedWriter(stringWriter);
        w.write("System properties found:");
        w.newLine();
        Map<Object, Object> props = System.getProperties();
        try {
          // Copying into a TreeMap sorts the entries by key. If the comparison fails, for example
          // on a key that is not a String, the error is logged and the unsorted Properties object
          // is used.
          props = new TreeMap<Object, Object>(props);
        } catch (Exception ignore) {
          logger.error((String) null, ignore);
        }
        for (Map.Entry<Object, Object> entry : props.entrySet()) {
          w.write(entry.getKey() + "=" + entry.getValue());
          w.newLine();
        }
        w.flush();

        logger.info(stringWriter.getBuffer().toString());
      } catch (Throwable ignore) {
        logger.error((String) null, ignore);
      }
    }
  }

  /**
   * Walks from the system class loader up the parent chain. For each loader it logs the loader's
   * description, its toString when that differs, its URLs when it is a URLClassLoader, and its
   * parent. The walk ends at a loader whose parent is null.
   */
  public void logClassLoaderHierarchy() {
    if (!logger.isInfoEnabled()) {
      return;
    }
    List<ClassLoader> loaders = new ArrayList<ClassLoader>();
    loaders.add(ClassLoader.getSystemClassLoader());

    logger.info("System class loader hierarchy:");
    while (loaders.size() > 0) {
      ClassLoader cl = loaders.remove(0);
      String name = Platform.describeLoader(cl);
      try {
        // The inner try blocks keep a failing toString or getURLs from skipping the parent step.
        // The outer block catches anything thrown by the rest.
        try {
          String toString = cl.toString();
          if (!toString.equals(name)) {
            logger.info(name + " toString(): " + toString);
          }
        } catch (Throwable e) {
          logger.error((String) null, e);
        }

        try {
          if (cl instanceof URLClassLoader) {
            URL[] urls = ((URLClassLoader) cl).getURLs();
            if (urls != null) {
              logger.info("", name, Arrays.asList(urls));
            }
          }
        } catch (Throwable e) {
          logger.error((String) null, e);
        }

        ClassLoader parent = cl.getParent();
        if (parent != null) {
          loaders.add(parent);
          StringBuffer msg = new StringBuffer(name).append(" parent: ");
          msg.append(Platform.describeLoader(parent));

          logger.info(msg.toString());
        }
      } catch (Throwable ignore) {
        logger.error((String) null, ignore);
      }
    }
  }

  /**
   * Tries a reflective getVMArgs call on a helper class first. Any exception from the lookup or
   * the call falls back to the RuntimeMXBean input arguments.
   */
  @SuppressWarnings("unchecked")
  public void logVmArguments() {
    List<String> vmArgs;
    try {
      Class<?> helper = Class.forName("");
      Method m = helper.getDeclaredMethod("getVMArgs");
      String[] result = (String[]) m.invoke(null);
      vmArgs = ArgumentList.toList(result);
    } catch (Exception ignore) {
      vmArgs = ManagementFactory.getRuntimeMXBean().getInputArguments();
    }
    logger.info("VM arguments: " + StringUtils.join(vmArgs, " "));
  }

}
