/*
 * Stand-in host logic of the class-reloading agent that hosts 019_jackson3 (not in the repository).
 */
package stubs.reloadingagent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.CacheCleaner;
import org.zeroturnaround.javarebel.ClassBytecodeProcessor;
import org.zeroturnaround.javarebel.Integration;

/** Keeps the registered processors and cache cleaners. */
public final class HostIntegration implements Integration {

  public static final HostIntegration INSTANCE = new HostIntegration();

  private final List<Registration> processors = new CopyOnWriteArrayList<>();
  private final List<WeakReference<CacheCleaner>> cleaners = new CopyOnWriteArrayList<>();

  private HostIntegration() {
  }

  @Override
  public void addIntegrationProcessor(ClassLoader cl, String className, ClassBytecodeProcessor processor) {
    processors.add(new Registration(cl, className, processor));
  }

  @Override
  public void addCacheCleaner(CacheCleaner cleaner) {
    cleaners.add(new WeakReference<>(cleaner));
  }

  /**
   * Runs the processors registered for the class, in registration order, where the defining
   * loader is the registered loader or below it.
   */
  public byte[] process(ClassLoader definingLoader, String className, byte[] bytecode) {
    for (Registration r : processors) {
      if (r.className.equals(className) && isSameOrBelow(definingLoader, r.loader)) {
        bytecode = r.processor.process(definingLoader, className, bytecode);
      }
    }
    return bytecode;
  }

  void clearCaches() {
    List<WeakReference<CacheCleaner>> gone = new ArrayList<>();
    for (WeakReference<CacheCleaner> ref : cleaners) {
      CacheCleaner cleaner = ref.get();
      if (cleaner == null) {
        gone.add(ref);
      }
      else {
        cleaner.jrClearCache();
      }
    }
    cleaners.removeAll(gone);
  }

  private static boolean isSameOrBelow(ClassLoader loader, ClassLoader ancestor) {
    for (ClassLoader l = loader; l != null; l = l.getParent()) {
      if (l == ancestor) {
        return true;
      }
    }
    return ancestor == null;
  }

  private static final class Registration {
    final ClassLoader loader;
    final String className;
    final ClassBytecodeProcessor processor;

    Registration(ClassLoader loader, String className, ClassBytecodeProcessor processor) {
      this.loader = loader;
      this.className = className;
      this.processor = processor;
    }
  }
}
