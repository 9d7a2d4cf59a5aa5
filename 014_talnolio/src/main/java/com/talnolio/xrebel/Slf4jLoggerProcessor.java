/*
 * Instruments an SLF4J style logger class with Javassist so that each concrete logging method
 * reports its level, message and argument array to LogbookEventHandler.notifySlf4j before running.
 * process patches a class only once and tries ten overloads per level, with and without a Marker.
 * patchLogMethod skips missing or abstract overloads, and insertSlf4jHooks injects the call.
 * LogbookMonitor enter and exit wrap each patched method, so only the outermost of nested logging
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

public class Slf4jLoggerProcessor extends JavassistClassBytecodeProcessor {

  private static final Logger LOG = LoggerFactory.getLogger("Slf4jLoggerCBP");

  /**
   * Method names double as LogLevel constants after upper-casing, so "debug" reports DEBUG.
   */
  private static final String[] LEVEL_NAMES = {"trace", "debug", "info", "warn", "error"};

  private static final String MONITOR_CLASS_NAME = LogbookMonitor.class.getName();

  @Override
  public void process(ClassPool pool, ClassLoader classLoader, CtClass clazz) throws CannotCompileException, NotFoundException {
    // do not patch the same class twice
    if (PatchOnceHelper.getAndSetAlreadyPatched(pool, clazz)) {
      LOG.debug("Class {} is already patched.", clazz.getName());
      return;
    }

    CtClass markerClass = pool.get(JavassistNames.dotJoin("org", "slf4j.Marker"));
    CtClass stringClass = pool.get("java.lang.String");
    CtClass objectClass = pool.get("java.lang.Object");
    CtClass objectArrayClass = pool.get("java.lang.Object[]");
    CtClass throwableClass = pool.get("java.lang.Throwable");

    for (String level : LEVEL_NAMES) {
      // Without a Marker the message is the first parameter. The argument expression wraps the
      // remaining parameters into a new array or passes an existing Object[] unchanged. A trailing
      // Throwable becomes the lone argument.
      String messageExpression = "$1";

      // signature: (String msg)
      patchLogMethod(clazz, level, new CtClass[]{ stringClass }, messageExpression, null);
      // signature: (String format, Object arg)
      patchLogMethod(clazz, level, new CtClass[]{ stringClass, objectClass }, messageExpression, "new Object[]{$2}");
      // signature: (String format, Object arg1, Object arg2)
      patchLogMethod(clazz, level, new CtClass[]{ stringClass, objectClass, objectClass }, messageExpression, "new Object[]{$2,$3}");
      // signature: (String format, Object[] arguments)
      patchLogMethod(clazz, level, new CtClass[]{ stringClass, objectArrayClass }, messageExpression, "$2");
      // signature: (String msg, Throwable t)
      patchLogMethod(clazz, level, new CtClass[]{ stringClass, throwableClass }, messageExpression, "new Object[]{$2}");

      // With a Marker first, every parameter shifts by one, so the message moves to $2 and the
      // arguments to $3 and $4.
      messageExpression = "$2";

      // signature: (Marker marker, String msg)
      patchLogMethod(clazz, level, new CtClass[]{ markerClass, stringClass }, messageExpression, null);
      // signature: (Marker marker, String format, Object arg)
      patchLogMethod(clazz, level, new CtClass[]{ markerClass, stringClass, objectClass }, messageExpression, "new Object[]{$3}");
      // signature: (Marker marker, String format, Object arg1, Object arg2)
      patchLogMethod(clazz, level, new CtClass[]{ markerClass, stringClass, objectClass, objectClass }, messageExpression, "new Object[]{$3,$4}");
      // signature: (Marker marker, String format, Object[] arguments)
      patchLogMethod(clazz, level, new CtClass[]{ markerClass, stringClass, objectArrayClass }, messageExpression, "$3");
      // signature: (Marker marker, String msg, Throwable t)
      patchLogMethod(clazz, level, new CtClass[]{ markerClass, stringClass, throwableClass }, messageExpression, "new Object[]{$3}");
    }
  }

  private void patchLogMethod(
    CtClass clazz,
    String name,
    CtClass[] argTypes,
    String messageExpr,
    String argsExpr
  ) throws CannotCompileException {
    try {
      CtMethod method = clazz.getDeclaredMethod(name, argTypes);

      // do nothing for abstract methods
      if (!Modifier.isAbstract(method.getModifiers())) {
        insertSlf4jHooks(method, messageExpr, argsExpr);
      }
    } catch (NotFoundException e) {
      // Not interested in the log method
    }
  }

  private void insertSlf4jHooks(CtMethod method, String messageRef, String argsRef) throws CannotCompileException {
    // A null argsRef is concatenated as the word null, so message-only overloads report a null
    // argument array. The active flag is read before enter(), so a patched method called from
    // inside another patched method does not report again.
    method.insertBefore(
      "boolean __xr__shouldNotify = !" + MONITOR_CLASS_NAME + ".isActive();" +
        MONITOR_CLASS_NAME + ".enter();" +
        "if (__xr__shouldNotify) {" +
        "  " + inject(LogbookEventHandler.class) + ".notifySlf4j(" +
        "    " + LogEntryData.LogLevel.class.getName() + "." + method.getName().toUpperCase(Locale.ENGLISH) + "," +
        "    " + messageRef + "," +
        argsRef +
        "  );" +
        "}"
    );
    // Passing true runs exit() as a finally block, so it also runs when the method throws and the
    // monitor stays balanced.
    method.insertAfter(MONITOR_CLASS_NAME + ".exit();", true);
  }
}
