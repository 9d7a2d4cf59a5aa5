/*
 * Swaps a servlet context for a related object read by reflection from a declared field, for three
 * implementation classes recognized by exact class name. One class yields its "facade" field and
 * the other two yield their "context" field. Null input, any other class, or any failure while
 * reading returns the input unchanged. Each swap and each failure is logged at info level.
 */
package com.talnolio.xrebel.reqint;

import com.talnolio.xrebel.Platform;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;

import java.lang.reflect.Field;

public class ServletContextConverter {

  private static final Logger logger = LoggerFactory.getLogger("XRebel");

  public static XrServletContext convert(XrServletContext servletContext) {
    XrServletContext convertedContext = servletContext;
    if (servletContext != null) {
      Class<? extends XrServletContext> servletContextClass = servletContext.getClass();
      // Matching on the class name string avoids linking against container classes; subclasses of
      // the named classes are not matched.
      if ("org.apache.catalina.core.ApplicationContext".equals(servletContextClass.getName())) {
        try {
          Field contextFacadeField = findField(servletContextClass, "facade");
          // The field value is cast to XrServletContext; a value of another type throws and is
          // handled by the catch below.
          convertedContext = (XrServletContext)contextFacadeField.get(servletContext);
          logger.info("Using " + Platform.identityString(convertedContext) + " instead of " + Platform.identityString(servletContext));
        }
        catch (Throwable t) {
          logger.info("Could not get facade of servlet context " + Platform.identityString(servletContext) + ": " + t);
        }
      }
      else if ("com.ibm.wsspi.webcontainer.facade.ServletContextFacade".equals(servletContextClass.getName()) ||
        "com.ibm.ws.webcontainer.facade.ServletContextFacade".equals(servletContextClass.getName())) {
        try {
          Field contextFacadeField = findField(servletContextClass, "context");
          convertedContext = (XrServletContext)contextFacadeField.get(servletContext);
          logger.info("Using " + Platform.identityString(convertedContext) + " instead of " + Platform.identityString(servletContext));
        }
        catch (Throwable t) {
          logger.info("Could not get facade of servlet context " + Platform.identityString(servletContext) + ": " + t);
        }
      }
    }
    return convertedContext;
  }

  /**
   * getDeclaredField searches only the given class, not its superclasses, so the field must be
   * declared directly on the context's own class; setAccessible allows reading a private field.
   */
  private static Field findField(Class<?> clazz, String fieldName) throws SecurityException, NoSuchFieldException {
    Field field = clazz.getDeclaredField(fieldName);
    field.setAccessible(true);
    return field;
  }
}
