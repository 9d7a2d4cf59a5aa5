/*
 * Swaps a known container's servlet context wrapper for the object held in one of its private
 * fields, read by reflection; any other context, or null, is returned unchanged.
 */
package com.talnolio.xrebel.reqint;

import com.talnolio.xrebel.Platform;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;

import java.lang.reflect.Field;

public class ServletContextConverter {

  private static final Logger log = LoggerFactory.getLogger("XRebel");

  public static XrServletContext convert(XrServletContext sc) {
    XrServletContext xsc = sc;
    if (sc != null) {
      Class<?> scclass = sc.getClass();
      // Classes are matched by exact name, so subclasses are not unwrapped and no container
      // classes are needed at compile time.
      if ("org.apache.catalina.core.ApplicationContext".equals(scclass.getName())) {
        try {
          // Any failure, such as a missing field or a value that is not an XrServletContext, is
          // logged at info and leaves the original context in place.
          xsc = (XrServletContext) findField(scclass, "facade").get(sc);
          log.info("Using " + Platform.describe(xsc) + " instead of " + Platform.describe(sc));
        } catch (Throwable e) {
          log.info("Could not get facade of servlet context " + Platform.describe(sc) + ": " + e);
        }
      } else if ("com.ibm.wsspi.webcontainer.facade.ServletContextFacade".equals(scclass.getName()) ||
          "com.ibm.ws.webcontainer.facade.ServletContextFacade".equals(scclass.getName())) {
        try {
          xsc = (XrServletContext) findField(scclass, "context").get(sc);
          log.info("Using " + Platform.describe(xsc) + " instead of " + Platform.describe(sc));
        } catch (Throwable e) {
          log.info("Could not get facade of servlet context " + Platform.describe(sc) + ": " + e);
        }
      }
    }
    return xsc;
  }

  private static Field findField(Class<?> scclass, String name) throws SecurityException, NoSuchFieldException {
    // getDeclaredField searches only the given class, not its superclasses; setAccessible lets a
    // private field be read.
    Field f = scclass.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }
}
