/*
 * Instruments a Log4j 1 style logger class with Javassist so that each concrete logging method
 * reports its level, message and throwable to LogbookEventHandler before running. process patches
 * a class only once, then calls patchLogMethod for every level name and for the generic log
 * overloads. patchLogMethod skips missing or abstract methods, insertLog4jHooks injects the
 * reporting code, and buildLogLevelDeclaration supplies the level variable. LogbookMonitor enter
 * and exit calls wrap each patched method, so only the outermost call in a nested chain of logging
 * calls is reported.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.logbook.LogbookEventHandler;
import com.talnolio.xrebel.sdk.logbook.LogbookMonitor;
import com.talnolio.xrebel.sdk.protocol.LogEntryData;
import com.talnolio.xrebel.JavassistNames;
import com.talnolio.xrebel.util.cbp.PatchOnceHelper;

import java.lang.reflect.Modifier;
import java.util.Locale;

public class Log4j1LoggerProcessor extends JavassistClassBytecodeProcessor {

  private static final Logger LOG = LoggerFactory.getLogger("Log4j1LoggerCBP");

  /**
   * Each name is both a method looked up on the class and, once upper-cased, the LogLevel constant
   * used for it, so "warn" selects WARN.
   */
  private static final String[] LEVEL_NAMES = {"trace", "debug", "info", "warn", "error", "fatal"};

  private static final String MONITOR_CLASS_NAME = LogbookMonitor.class.getName();

  @Override
  public void process(ClassPool pool, ClassLoader classLoader, CtClass clazz) throws CannotCompileException, NotFoundException {
    // do not patch the same class twice
    if (PatchOnceHelper.getAndSetAlreadyPatched(pool, clazz)) {
      LOG.debug("Class {} is already patched.", clazz.getName());
      return;
    }

    CtClass objectClass = pool.get("java.lang.Object");
    CtClass stringClass = pool.get("java.lang.String");
    CtClass throwableClass = pool.get("java.lang.Throwable");
    CtClass priorityClass = pool.get(JavassistNames.dotJoin("org", "apache.log4j.Priority"));

    // Each level gets two overloads: message only, and message plus throwable. The strings name
    // the Javassist parameters that hold those values.
    for (String level : LEVEL_NAMES) {
      patchLogMethod(clazz, level, new CtClass[]{ objectClass }, "$1", null, null);
      patchLogMethod(clazz, level, new CtClass[]{ objectClass, throwableClass }, "$1", "$2", null);
    }

    // The generic log overloads take the Priority as a parameter, so the level is read from it at
    // run time rather than from the method name.
    patchLogMethod(clazz, "log", new CtClass[]{ priorityClass, objectClass }, "$2", null, "$1");
    patchLogMethod(clazz, "log", new CtClass[]{ priorityClass, objectClass, throwableClass }, "$2", "$3", "$1");

    patchLogMethod(clazz, "log", new CtClass[]{ stringClass, priorityClass, objectClass, throwableClass }, "$3", "$4", "$2");
  }

  private void patchLogMethod(
    CtClass clazz,
    String name,
    CtClass[] argTypes,
    String messageExpr,
    String throwableExpr,
    String logLevelExpr
  ) throws CannotCompileException {
    try {
      CtMethod method = clazz.getDeclaredMethod(name, argTypes);

      // do nothing for abstract methods
      if (!Modifier.isAbstract(method.getModifiers())) {
        insertLog4jHooks(method, messageExpr, throwableExpr, logLevelExpr);
      }
    } catch (NotFoundException e) {
      // Not interested in the log method
    }
  }

  private void insertLog4jHooks(CtMethod method, String messageRef, String throwableRef, String logLevelRef) throws CannotCompileException {
    String logLevelVar = "__xr__logLevel";
    String logLevelDecl = buildLogLevelDeclaration(logLevelVar, logLevelRef, method);

    // The monitor flag is read before enter(), so a call made while another patched call is
    // active, such as one overload delegating to another, skips notification. A String message is
    // passed as the text, with the throwable, if any, as its only argument. Any other message
    // object is passed as an argument to the pattern "{}".
    method.insertBefore(
      "boolean __xr__shouldNotify = !" + MONITOR_CLASS_NAME + ".isActive();" +
        MONITOR_CLASS_NAME + ".enter();" +
        "if (__xr__shouldNotify) {" +
        "  " + logLevelDecl +
        "  if (" + messageRef + " instanceof String) {" +
        "    Object[] __xr__loggedObjects = null;" +
        "    " + (
        (throwableRef != null)
          ? "if (" + throwableRef + " != null) { " +
          "__xr__loggedObjects = new Object[]{" + throwableRef + "};" +
          "}"
          : ""
      ) +
        "    " + inject(LogbookEventHandler.class) + ".notifyLog4j1(" +
        "      " + logLevelVar + "," +
        "      " + messageRef + "," +
        "      __xr__loggedObjects" +
        "    );" +
        "  } else {" +
        "    Object[] __xr__loggedObjects;" +
        "    " + ((throwableRef != null)
          ? "    if (" + throwableRef + " != null) {" +
          "       __xr__loggedObjects = new Object[] {" + messageRef + "," + throwableRef + "};" +
          "    } else {" +
          "       __xr__loggedObjects = new Object[] {" + messageRef + "};" +
          "    }"
          : "    __xr__loggedObjects = new Object[] {" + messageRef + "};"
      ) +
      "    " + inject(LogbookEventHandler.class) + ".notifyLog4j1(" +
      "      " + logLevelVar + "," +
      "      \"{}\", __xr__loggedObjects" +
      "    );" +
      "  }" +
      "}"
    );
    // The true flag makes exit() run as a finally block, so the enter/exit pairing stays balanced
    // even when the logging method throws.
    method.insertAfter(MONITOR_CLASS_NAME + ".exit();", true);
  }

  private String buildLogLevelDeclaration(String varName, String logLevelRef, CtMethod method) {
    String result = LogEntryData.LogLevel.class.getName() + " " + varName + ";";
    if (logLevelRef == null) {
      result += varName + " = " + LogEntryData.LogLevel.class.getName() + "." + method.getName().toUpperCase(Locale.ENGLISH) + ";";
    } else {
      // The Priority's text, upper-cased, selects the LogLevel constant. A name with no matching
      // constant makes Enum.valueOf throw and falls back to CUSTOM, so an unknown priority still
      // produces an entry.
      result +=
        "try {" +
          "  " + varName + " = (" + LogEntryData.LogLevel.class.getName() + ") Enum.valueOf(" +
          LogEntryData.LogLevel.class.getName() + ".class" +
          ", " + logLevelRef + ".toString().toUpperCase(java.util.Locale.ENGLISH));" +
          "} catch (Exception e) {" +
          "  " + varName + " = " + LogEntryData.LogLevel.class.getName() + ".CUSTOM;" +
          "}";
    }
    return result;
  }
}
