/*
 * Runs registered bytecode processors over each class the JVM loads or redefines, acting as a
 * java.lang.instrument transformer. transform first runs the processors registered for the loading
 * class, then the global ones. Each processor gets the output of the last one that changed the
 * bytes. Registration can overlap class loading, so transform reads concurrent collections without
 * taking the lock the add methods hold.
 */
package com.talnolio.xrebel.bootstrap;

import com.talnolio.xrebel.ClassDumper;
import com.talnolio.xrebel.ListFactory;
import com.talnolio.xrebel.Privileged;
import com.talnolio.xrebel.ThrowingSupplier;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.BytecodeProcessor;
import com.talnolio.xrebel.logging.sdk.console.ConsoleLogger;
import com.talnolio.xrebel.logging.sdk.console.ConsoleLoggerImpl;
import com.talnolio.xrebel.sdk.util.Rethrower;
import com.talnolio.xrebel.util.filters.ClassNameFilter;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

class ClassTransformer implements ClassFileTransformer {

  private static final Logger LOG = LoggerFactory.getLogger("Transforms");
  
  private static final ConsoleLogger console = ConsoleLoggerImpl.getInstance();

  /**
   * Keyed by the slash-separated JVM internal name, which is the form transform receives. Each
   * list is copy-on-write, so transform can iterate it while listeners are being added.
   */
  private final Map<String, List<BytecodeProcessor>> listenersByClass = new ConcurrentHashMap<>(128);
  private final List<BytecodeProcessor> globalListeners = new CopyOnWriteArrayList<>();

  private final ClassDumper classDumper;
  /**
   * Checked against the class being loaded in transform and against the class name of a thrown
   * error in applyListener.
   */
  private final ClassNameFilter exclusionFilter = ClassNameFilter.combine(ClassNameFilter.ztInternalPackages,
                                                                          ListFactory.listOf("java.lang.ClassCircularityError*"));
  ClassTransformer(ClassDumper classDumper) {
    this.classDumper = classDumper;
  }
  
  /**
   * The lock makes the get-then-put atomic, so two registrations racing on a new class cannot each
   * create a list and lose a listener. Dots become slashes, so "org.example.Foo" is stored as
   * "org/example/Foo".
   */
  public synchronized void addClassListener(String className, BytecodeProcessor listener) {
    String key = className.replace('.', '/');
    List<BytecodeProcessor> listeners = this.listenersByClass.get(key);
    if (listeners == null) {
      listeners = new CopyOnWriteArrayList<BytecodeProcessor>();
      this.listenersByClass.put(key, listeners);
    }
    listeners.add(listener);
  }
  
  public synchronized void addGlobalListener(final BytecodeProcessor listener) {
    this.globalListeners.add(listener);
  }
  
  @Override
  public byte[] transform(final ClassLoader loader, final String className, final Class<?> classBeingRedefined, final ProtectionDomain protectionDomain, final byte[] classfileBuffer) throws IllegalClassFormatException {
      if (className != null && this.exclusionFilter.matches(className)) {
        // exclude listed classes, like java.lang.ClassCircularityError
        return null;
      }

      // The work is wrapped in a supplier so it can run directly or, when a security manager is
      // installed, inside a privileged block.
      ThrowingSupplier<byte[], IllegalClassFormatException> job = new ThrowingSupplier<byte[], IllegalClassFormatException>() {
        @Override
        public byte[] get() throws IllegalClassFormatException {
          boolean modified = false;
          byte[] current = classfileBuffer;
          {
            List<BytecodeProcessor> listeners = null;
            // With a null name, the per-class listeners are skipped, but the global listeners
            // still run and receive null as the name.
            if (className != null) {
              listeners = listenersByClass.get(className);
            }
            if (listeners != null) {
              for (BytecodeProcessor listener : listeners) {
                byte[] result = applyListener(loader, className, current, listener);
                if (result != null) {
                  modified = true;
                  current = result;
                }
              }
            }
          }
          for (BytecodeProcessor listener : globalListeners) {
            byte[] result = applyListener(loader, className, current, listener);
            if (result != null) {
              modified = true;
              current = result;
            }
          }
          // Null tells the JVM the class is unchanged. For example, if class listener A returns
          // new bytes and global listener G returns null, modified is true and A's bytes are
          // returned.
          return modified ? current : null;
        }
      };
      
      if (System.getSecurityManager() == null) {
        return job.get();
      } else {
        return Privileged.runThrowing(job);
      }
  }

  private byte[] applyListener(final ClassLoader loader, final String jvmClassName, final byte[] current, BytecodeProcessor listener) {
    try {
      final byte[] ret = listener.process(loader, jvmClassName, current);
      if (ret != null) {
        LOG.debug("Class '" + jvmClassName + "' processed by '" + listener + "'.");
        this.classDumper.dumpClass(jvmClassName, ret);
      }
      return ret;
    } catch (Throwable t) {
      // && binds tighter than ||, so a LinkageError is rethrown only when its class name matches
      // the exclusion filter, while ClassCircularityError is always rethrown.
      if (t instanceof LinkageError && exclusionFilter.matches(t.getClass().getName())
          || t instanceof ClassCircularityError) {
        Rethrower.rethrow(t);
      }
      // Reporting is guarded so that a failing console cannot push an exception out of transform.
      // Returning null keeps the previous bytes in the chain.
      try {
        String msg = "Class '" + jvmClassName + "' could not be processed by '" + listener + "'";
        console.showError(msg, t);
      } catch (Throwable ex) {
        // ignored
      }
      return null;
    }
  }
  
}
