/*
 * Rewrites the bytecode of a logger class so that each concrete logging method, trace through
 * error and with or without a Marker, reports the call to LogbookEventHandler before its own body
 * runs. PatchOnceHelper makes sure a class is processed only once per pool. The injected code uses
 * LogbookMonitor as a reentrancy guard. It enters before the body, exits in a finally block, and
 * notifies only when the monitor was not already active, so a call that passes through several
 * overloads is reported once.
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

public class Slf4jLoggerPatcher extends JavassistClassBytecodeProcessor {

  private static final Logger log = LoggerFactory.getLogger("Slf4jLoggerCBP");

  private static final String[] levelNames =
      new String[] {"trace", "debug", "info", "warn", "error"};

  private static final String logbookMonitorClassName = LogbookMonitor.class.getName();

  public void process(ClassPool cp, ClassLoader cl, CtClass ctClass)
      throws CannotCompileException, NotFoundException {

    // Skipping a class that is already patched keeps the enter and exit code from being inserted
    // twice.
    if (PatchOnceHelper.getAndSetAlreadyPatched(cp, ctClass)) {
      log.debug("Class {} is already patched.", ctClass.getName());
      return;
    }

    // cp.get throws NotFoundException when a type is missing from the pool, which ends processing
    // before any method is changed.
    CtClass markerClass = cp.get(JavassistNames.dotJoin("org", "slf4j.Marker"));
    CtClass stringClass = cp.get("java.lang.String");
    CtClass objectClass = cp.get("java.lang.Object");
    CtClass objectArrayClass = cp.get("java.lang.Object[]");
    CtClass throwableClass = cp.get("java.lang.Throwable");

    for (String levelName : levelNames) {
      // In Javassist, $n is the nth parameter. The fourth argument names the message parameter.
      // The fifth builds the Object[] of remaining arguments, or is null when there are none.
      patchLevelMethod(ctClass, levelName, new CtClass[] {stringClass}, "$1", null);
      patchLevelMethod(ctClass, levelName, new CtClass[] {stringClass, objectClass}, "$1",
          "new Object[]{$2}");
      patchLevelMethod(
          ctClass, levelName, new CtClass[] {stringClass, objectClass, objectClass}, "$1",
          "new Object[]{$2,$3}");
      patchLevelMethod(
          ctClass, levelName, new CtClass[] {stringClass, objectArrayClass}, "$1", "$2");
      // The throwable is forwarded as the only element of the argument array.
      patchLevelMethod(
          ctClass, levelName, new CtClass[] {stringClass, throwableClass}, "$1", "new Object[]{$2}");

      // With a Marker, the message moves to $2 and the other arguments shift by one. For example,
      // warn(Marker, String, Object) passes $2 and new Object[]{$3}.
      patchLevelMethod(ctClass, levelName, new CtClass[] {markerClass, stringClass}, "$2", null);
      patchLevelMethod(
          ctClass, levelName, new CtClass[] {markerClass, stringClass, objectClass}, "$2",
          "new Object[]{$3}");
      patchLevelMethod(
          ctClass, levelName,
          new CtClass[] {markerClass, stringClass, objectClass, objectClass}, "$2",
          "new Object[]{$3,$4}");
      patchLevelMethod(
          ctClass, levelName, new CtClass[] {markerClass, stringClass, objectArrayClass}, "$2",
          "$3");
      patchLevelMethod(
          ctClass, levelName, new CtClass[] {markerClass, stringClass, throwableClass}, "$2",
          "new Object[]{$3}");
    }
  }

  private void patchLevelMethod(
      CtClass cl,
      String levelName,
      CtClass[] args,
      String messageArgument,
      String remainingArguments
  )
      throws CannotCompileException {
    CtMethod method;
    try {
      method = cl.getDeclaredMethod(levelName, args);
    } catch (NotFoundException e) {
      // this overload is not declared by the class
      return;
    }
    int modifiers = method.getModifiers();
    // An abstract method has no body to insert into, so it is left alone.
    if (Modifier.isAbstract(modifiers)) {
      return;
    }
    injectLogging(method, messageArgument, remainingArguments);
  }

  private void injectLogging(CtMethod method, String messageArgument, String remainingArguments)
      throws CannotCompileException {
    // The level constant comes from the method name. Locale.ENGLISH makes "info" become INFO even
    // under locales with other casing rules, such as the Turkish dotted i.
    method.insertBefore(
        "boolean __xr__shouldNotify = !" + logbookMonitorClassName + ".isActive();"
        + logbookMonitorClassName + ".enter();"
        + "if (__xr__shouldNotify) {"
        + "  " + inject(LogbookEventHandler.class) + ".notifySlf4j("
        + "    " + LogEntryData.LogLevel.class.getName() + "." + method.getName().toUpperCase(Locale.ENGLISH)
        + ","
        + "    " + messageArgument + ","
        + remainingArguments
        + "  );"
        + "}");
    // true makes this a finally-style insertion, so exit runs even when the logging method throws,
    // and the monitor stays balanced.
    method.insertAfter(logbookMonitorClassName + ".exit();", true);
  }

}
