/*
 * Stand-in host logic of the class-reloading agent that hosts 019_jackson3 (not in the repository).
 */
package stubs.reloadingagent;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.Reloader;

/** Keeps the before-reload checks; holds them weakly so a registered object can still be collected. */
public final class HostReloader implements Reloader {

  public static final HostReloader INSTANCE = new HostReloader();

  private final List<WeakReference<Runnable>> checks = new CopyOnWriteArrayList<>();

  private HostReloader() {
  }

  @Override
  public void addBeforeReloadCheck(Runnable check) {
    checks.add(new WeakReference<>(check));
  }

  void runBeforeReloadChecks() {
    List<WeakReference<Runnable>> gone = new ArrayList<>();
    for (WeakReference<Runnable> ref : checks) {
      Runnable check = ref.get();
      if (check == null) {
        gone.add(ref);
      }
      else {
        check.run();
      }
    }
    checks.removeAll(gone);
  }
}
