/*
 * Swaps a servlet context for a related object read by reflection from one of its private fields,
 * which field being chosen by the exact runtime class name. One class name reads "facade" and two
 * others read "context"; any other class, and null, pass through unchanged.
 */
package com.talnolio.xrebel.reqint;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;
import com.talnolio.xrebel.Platform;

import java.lang.reflect.Field;

public class ServletContextConverter {

  private static final Logger log = LoggerFactory.getLogger("XRebel");

  /**
   * Any failure in the field lookup, access or cast is caught and logged, and the caller then gets
   * its argument back.
   */
  public static XrServletContext convert(XrServletContext context) {
    XrServletContext result = context;
    if (context != null) {
      Class<? extends XrServletContext> clazz = context.getClass();
      if ("org.apache.catalina.core.ApplicationContext".equals(clazz.getName())) {
        try {
          Field field = getAccessibleField(clazz, "facade");
          XrServletContext requestFacade = (XrServletContext) field.get(context);
          result = requestFacade;
          log.info("Using " + Platform.identityString(result) + " instead of " + Platform.identityString(context));
        } catch (Throwable t) {
          log.info("Could not get facade of servlet context " + Platform.identityString(context) + ": " + t);
        }
      } else if ("com.ibm.wsspi.webcontainer.facade.ServletContextFacade".equals(clazz.getName()) || "com.ibm.ws.webcontainer.facade.ServletContextFacade".equals(clazz.getName())) {
        // Reached only for the two facade class names compared above, which hold the wrapped
        // context in their "context" field.
        try {
          Field field = getAccessibleField(clazz, "context");
          XrServletContext requestFacade = (XrServletContext) field.get(context);
          result = requestFacade;
          log.info("Using " + Platform.identityString(result) + " instead of " + Platform.identityString(context));
        } catch (Throwable t) {
          log.info("Could not get facade of servlet context " + Platform.identityString(context) + ": " + t);
        }
      }
    }
    return result;
  }

  /**
   * getDeclaredField searches only the given class and not its superclasses, so the field must be
   * declared on the exact runtime class.
   */
  private static Field getAccessibleField(Class<?> clazz, String name) throws SecurityException, NoSuchFieldException {
    Field f = clazz.getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }
}
