package com.talnolio.xrebel.plugin.it;

import com.talnolio.xrebel.plugin.ui.WorkbenchHelper;
import com.talnolio.xrebel.plugin.ui.welcome.WelcomeView;

import java.util.Collection;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.eclipse.equinox.app.IApplication;
import org.eclipse.equinox.app.IApplicationContext;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.IPageLayout;
import org.eclipse.ui.IPerspectiveFactory;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.application.WorkbenchAdvisor;
import org.eclipse.ui.application.WorkbenchWindowAdvisor;
import org.eclipse.ui.application.IWorkbenchWindowConfigurer;
import org.osgi.framework.BundleContext;
import org.osgi.framework.FrameworkUtil;
import org.osgi.framework.ServiceReference;
import org.osgi.service.application.ApplicationDescriptor;

/**
 * The workbench of the tests: an Eclipse application (extension of testbundle/plugin.xml) that runs the workbench on
 * its own thread until the JVM exits, with one empty perspective.
 */
public class TestWorkbench implements IApplication {

  /**
   * postStartup counts this down once, and it never goes back up; a count of 0 means the workbench
   * window is open.
   */
  private static final CountDownLatch started = new CountDownLatch(1);

  /** The test perspective: an editor area, views open in their default place. */
  public static class Perspective implements IPerspectiveFactory {
    /**
     * The layout is left empty, so views open in their default place.
     */
    @Override
    public void createInitialLayout(IPageLayout layout) {
    }
  }

  @Override
  public Object start(IApplicationContext context) throws Exception {
    // The display is made on this thread, which then runs the workbench event loop.
    Display display = PlatformUI.createDisplay();
    context.applicationRunning();
    // This blocks until the workbench closes, which is why the application is launched on its own
    // thread.
    return PlatformUI.createAndRunWorkbench(display, new WorkbenchAdvisor() {
      @Override
      public String getInitialWindowPerspectiveId() {
        return "com.talnolio.xrebel.plugin.tests.perspective";
      }

      @Override
      public WorkbenchWindowAdvisor createWorkbenchWindowAdvisor(IWorkbenchWindowConfigurer configurer) {
        return new WorkbenchWindowAdvisor(configurer) {
        };
      }

      @Override
      public void postStartup() {
        // This runs after the first window opens and releases the wait in ensureRunning.
        started.countDown();
      }
    });
  }

  @Override
  public void stop() {
  }

  /**
   * Launches the application once and waits until its workbench window is open.
   */
  public static synchronized void ensureRunning() throws Exception {
    // The workbench is already up, so there is nothing to launch.
    if (started.getCount() == 0) {
      return;
    }
    // The plug-in is started before the workbench, in the same order as at IDE start-up.
    Servers.plugin();
    BundleContext context = FrameworkUtil.getBundle(TestWorkbench.class).getBundleContext();
    // If no application has this pid, next() throws NoSuchElementException.
    Collection<ServiceReference<ApplicationDescriptor>> refs = context.getServiceReferences(ApplicationDescriptor.class,
        "(service.pid=com.talnolio.xrebel.plugin.tests.workbench)");
    context.getService(refs.iterator().next()).launch(null);
    // Waits at most 120 s for postStartup.
    if (!started.await(120, TimeUnit.SECONDS)) {
      throw new IllegalStateException("Workbench did not start");
    }
    // the plug-ins' startup extensions run in the background right after start-up
    for (int i = 0; i < 100 && !welcomeViewShownAtStartup; i++) {
      // There are up to 100 polls 100 ms apart, giving 10 s in all. The flag stays false if the
      // view never appears.
      Thread.sleep(100);
      // sync re-enters ensureRunning on this thread; the lock is reentrant and the count is
      // already 0, so the call returns at once.
      welcomeViewShownAtStartup = sync(() -> WorkbenchHelper.getWorkbenchPage().findView(WelcomeView.class.getName()) != null);
    }
  }

  /** Whether the welcome view showed within 10 s of start-up. */
  static boolean welcomeViewShownAtStartup;

  /**
   * Runs <code>task</code> on the workbench's UI thread.
   */
  public static <T> T sync(Callable<T> task) throws Exception {
    ensureRunning();
    // One-element arrays carry the result and the failure out of the lambda, because the locals it
    // captures must be effectively final.
    Object[] result = new Object[1];
    Exception[] failure = new Exception[1];
    PlatformUI.getWorkbench().getDisplay().syncExec(() -> {
      try {
        result[0] = task.call();
      } catch (Exception e) {
        // An exception thrown on the UI thread is kept here and rethrown on the calling thread.
        failure[0] = e;
      }
    });
    if (failure[0] != null) {
      throw failure[0];
    }
    // The cast is unchecked, but the value came from a Callable<T>.
    @SuppressWarnings("unchecked")
    T value = (T) result[0];
    return value;
  }
}
