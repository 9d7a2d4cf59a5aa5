/*
 * Boots the plugin in two stages and tears it down on dispose. The constructor runs fast,
 * synchronous setup and rethrows any failure. It then starts a daemon thread that waits until no
 * project has opened for a few seconds, after which that thread runs the slower work in
 * onIdeProbablyFinishedLoading. projectOpened pushes that deadline back and kicks off per-project
 * setup plus a background broker load. The delayedStartup field is the shared switch: setting it
 * to null, when slow startup ends or when dispose runs, stops the waiting loop and makes the slow
 * stage a no-op.
 */
package com.talnolio.javarebel.idea.plugin;

import com.intellij.execution.services.ServiceEventListener;
import com.intellij.ide.plugins.IdeaPluginDescriptor;
import com.intellij.ide.plugins.cl.PluginAwareClassLoader;
import com.intellij.notification.NotificationAction;
import com.intellij.notification.NotificationGroupManager;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.extensions.PluginId;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.javarebel.idea.plugin.actions.SynchronizeProjectAction;
import com.talnolio.javarebel.idea.plugin.broker.ui.BrokerServiceViewContributor;
import com.talnolio.javarebel.idea.plugin.broker.ui.model.BrokerConfiguration;
import com.talnolio.javarebel.idea.plugin.console.IntellijJRebelConsoleLogger;
import com.talnolio.javarebel.idea.plugin.debugger.JRebelIdeaDebuggerPlugin;
import com.talnolio.javarebel.idea.plugin.deprecation.PluginManagerCompatibility;
import com.talnolio.javarebel.idea.plugin.extinstaller.ExtInstallerComponent;
import com.talnolio.javarebel.idea.plugin.facet.FacetSyncService;
import com.talnolio.javarebel.idea.plugin.guide.SetupGuide;
import com.talnolio.javarebel.idea.plugin.module.RebelModuleManager;
import com.talnolio.javarebel.idea.plugin.notifications.nps.NPSIdeaComponent;
import com.talnolio.javarebel.idea.plugin.settings.IntellijProxyProvider;
import com.talnolio.javarebel.idea.plugin.ui.IntellijNewUISupport;
import com.talnolio.javarebel.idea.plugin.ui.IntellijThemeSupport;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;
import com.talnolio.javarebel.idea.plugin.update.UpdateListener;
import com.talnolio.javarebel.idea.plugin.util.UiUtil;
import com.talnolio.javarebel.idea.plugin.xml.external.RebelXmlGenerationMetrics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.ide.common.ThemeSupport;
import org.zeroturnaround.jrebel.ide.common.notifications.LicenseNotifier;
import com.talnolio.javarebel.idea.plugin.settings.misc.JHyperLabel;

/**
 * Plugin startup happens in multiple stages:
 * 1. Faster tasks are run in constructor
 * 2. Slower is in separate thread
 */
public class JRebelIdeaPlugin implements Disposable {
  private static final Log log = Log.getInstance(JRebelIdeaPlugin.class);
  public static final String PLUGIN_STARTUP_THREAD_NAME = "rebel-intellij-startup";

  /**
   * Volatile because the startup thread writes it while other threads read it; it turns true only
   * at the very end of onIdeProbablyFinishedLoading.
   */
  public static volatile boolean pluginFinishedLoading = false;

  /**
   * Name of a JVM system property; because system properties outlive an unload of the plugin, the
   * marker survives reloads within the same IDE process.
   */
  private static final String SESSION_LOAD_MARKER = "jrebel.intellij.plugin.loaded.in.session";

  /**
   * compareAndSet on this flag makes the license-notifier init and proxy-settings save run for the
   * first opened project only, even if projects open concurrently.
   */
  private AtomicBoolean firstProjectOpened = new AtomicBoolean();

  private final IntellijCommonStartup commonStartup = new IntellijCommonStartup();

  /**
   * Static so registerCleanupOnDispose needs no instance; dispose runs every registered task and
   * then empties the list.
   */
  private static final List<Runnable> toCleanupOnDispose = Collections.synchronizedList(new ArrayList<Runnable>());

  /**
   * Volatile since the startup thread polls it in its wait loop while dispose or
   * onIdeProbablyFinishedLoading set it to null from other threads.
   */
  private volatile IntellijDelayedStartup delayedStartup = new IntellijDelayedStartup();

  public JRebelIdeaPlugin() {
    log.debug("JRebelIdeaPlugin()");
    try {
      // Runs first so that an earlier load of the plugin in this JVM is detected before any other
      // setup happens.
      warnAndPromptRestartIfReEnabled();
      ThemeSupport.setInstance(new IntellijThemeSupport());
      commonStartup.start();
      JHyperLabel.setDefaultColourProvider(UiUtil::getHyperlinkColour);
      // License notifications raised from here on are held back until onIdeProbablyFinishedLoading
      // resumes them.
      LicenseNotifier.getInstance().suspendNewNotifications();
      Watcher.getInstance().listenForRealLicenseStatus(SynchronizeProjectAction::updateLicenseStatus);
      // Every real license status change re-initializes the default JRebel configuration.
      Watcher.getInstance().listenForRealLicenseStatus(s -> reinitConfiguration());
      UpdateListener.switchToEmbeddedIfRequired();
      IntellijJRebelConsoleLogger.getInstance();
    }
    // in a case of init exception the plugin is in undefined state.
    // so propagate the exception and let the IDE to cope with it.
    catch (Throwable e) {
      log.error("JRebelIdeaPlugin() init issue: " + e.getMessage(), e);
      // Unchecked throwables propagate unchanged; anything else is wrapped in RuntimeException,
      // since a constructor cannot declare checked exceptions.
      if (e instanceof RuntimeException) {
        throw (RuntimeException)e;
      }
      else if (e instanceof Error) {
        throw (Error)e;
      }
      else {
        throw new RuntimeException(e);
      }
    }
    log.debug("JRebelIdeaPlugin() done");
    // Reached only when the fast stage succeeded, because any failure above throws before the
    // startup thread is created.
    delayedStartup.start();
  }

  /**
   * Invoked on projects open, very early.
   * Starts the facet sync service unless disabled by configuration.
   *
   * @param project project
   */
  public void earlyInit(@NotNull Project project) {
    // Facet sync is on unless the property is explicitly set to false.
    if (RebelConf.getBooleanOrDefault(JRebelIdeaProperties.FACET_XML_SYNC, true)) {
      // The returned service is not kept; only the call itself is needed here.
      FacetSyncService.getInstance(project);
    }
  }

  /**
   * Invoked on projects open.
   *
   * @param project project
   */
  public void projectOpened(@NotNull Project project) {
    log.debug("projectOpened() " + project);

    // Null once slow startup has finished or the plugin was disposed, and then there is nothing
    // left to postpone. delayMore sets the deadline to now plus five seconds. For example, a
    // project opened 8 s after the thread started moves the deadline to about 13 s.
    if (delayedStartup != null) {
      // postpone our IDE-is-loaded tasks while projects are still being opened
      delayedStartup.delayMore(5);
    }

    SetupGuide setupGuide = SetupGuide.forProject(project);

    if (firstProjectOpened.compareAndSet(false, true)) {
      LicenseNotifier.init();
      IntellijProxyProvider.getInstance().saveSettingsAsync();
    }

    RebelModuleManager.getInstance(project);

    // The guide is shown only when one exists for this project and the IDE has a UI.
    if (setupGuide != null && !ApplicationManager.getApplication().isHeadlessEnvironment()) {
      // TODO do we really need it in every project?
      setupGuide.show();
    }

    log.debug("project loaded, starting to load brokers");
    // The false argument makes the task non-cancelable. After the brokers load, a reset event for
    // BrokerServiceViewContributor on the project's message bus lets the services view refresh its
    // broker entries.
    ProgressManager.getInstance().run(new Task.Backgroundable(project, "Loading JRebel Brokers", false) {
      @Override
      public void run(@NotNull ProgressIndicator indicator) {
        BrokerConfiguration.load();
        log.debug("brokers loaded and registered, refreshing UI");
        project.getMessageBus().syncPublisher(ServiceEventListener.TOPIC)
                .handle(ServiceEventListener.ServiceEvent.createResetEvent(BrokerServiceViewContributor.class));
      }
    });
  }

  @NotNull
  public String getComponentName() {
    return "JRebelIdeaPlugin";
  }

  /** Get this plugin descriptor. */
  public static IdeaPluginDescriptor pluginDescriptor() {
    // Prefers the descriptor exposed by the plugin-aware class loader. Otherwise it looks the
    // plugin up by its id, which may yield null.
    ClassLoader classLoader = JRebelIdeaPlugin.class.getClassLoader();
    if (classLoader instanceof PluginAwareClassLoader) {
      return (IdeaPluginDescriptor)((PluginAwareClassLoader)classLoader).getPluginDescriptor();
    }

    return PluginManagerCompatibility.getPlugin(PluginId.getId("JRebelPlugin"));
  }

  /** Get this plugin version. */
  public static String getVersion() {
    IdeaPluginDescriptor plugin = pluginDescriptor();
    // Returns the text "null" rather than a null reference, so callers can concatenate it without
    // checking.
    return (plugin != null) ? plugin.getVersion() : "null";
  }

  /**
   * Force reinit configuration on demand
   */
  private void reinitConfiguration() {
    JRebelConfiguration.getDefault().init();
  }

  /**
   * Warn the user (and suggest a restart) if the plugin was loaded before in this IDE session,
   * i.e. re-enabled or updated without restarting the IDE.
   *
   * The session marker is a System property, so it stays set for the rest of the IDE session.
   */
  private static void warnAndPromptRestartIfReEnabled() {
    // Boolean.getBoolean is true only when the property equals "true", ignoring case; on the first
    // load in a JVM the property is absent, so this is false.
    boolean reEnabled = Boolean.getBoolean(SESSION_LOAD_MARKER);

    // Set before the early returns below, so every later load in the same JVM sees the marker,
    // including loads in test or headless mode.
    System.setProperty(SESSION_LOAD_MARKER, "true");

    if (!reEnabled) {
      return;
    }

    Application app = ApplicationManager.getApplication();
    // Tests, headless runs and a missing application skip the prompt, but only after the marker
    // has been recorded.
    if (app == null || app.isUnitTestMode() || app.isHeadlessEnvironment()) {
      return;
    }

    log.warn("JRebel/XRebel plugin was re-enabled (or updated) without restarting the IDE. "
      + "Some JRebel integrations register into IDE and JDI state that is not fully released "
      + "when the plugin is unloaded (debugger integration in particular), so an IDE restart "
      + "is required for reliable behavior. Prompting the user to restart.");

    // The notification is built on the UI thread via invokeLater; it is not tied to a project, and
    // its action restarts the IDE.
    app.invokeLater(() -> {
      NotificationGroupManager.getInstance()
        .getNotificationGroup("JRebel sticky")
        .createNotification(
          "JRebel: restart recommended",
          "JRebel was re-enabled without restarting the IDE. Restart the IDE to ensure JRebel works correctly.",
          NotificationType.WARNING)
        .addAction(NotificationAction.createSimple("Restart IDE", () -> ApplicationManager.getApplication().restart()))
        .notify(null);
    });
  }

  /**
   * Runs when we we believe that the IDE has finished its loading
   */
  private void onIdeProbablyFinishedLoading() {
    // dispose may have cleared the field while the startup thread was waiting; returning here
    // keeps slow initialization from running after dispose.
    if (delayedStartup == null) {
      return;
    }
    log.debug("JRebelIdeaPlugin IDE seems to have finished loading");

    log.debug("Try to auto-activate if needed");

    RebelXmlGenerationMetrics.scheduleStatusMessage();
    // The debugger integration initializes on a pooled thread so this startup thread is not
    // blocked by it.
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      JRebelIdeaDebuggerPlugin.init();
      log.debug("debugger initialized");
    });

    new NPSIdeaComponent();

    // The suspended notification is purged before notifications resume, so it is dropped rather
    // than shown next to the activation dialog.
    if (ExtInstallerComponent.getInstance().isCustomInstallerWithEmailMissing()) {
      LicenseNotifier.getInstance().purgeSuspendedNotification();
      ExtInstallerComponent.getInstance().launchActivationDialog(null);
    }
    LicenseNotifier.getInstance().resumeNewNotifications();

    IntellijNewUISupport.doInitActions();

    // These two assignments come last: clearing the field makes later projectOpened calls skip
    // delayMore, and a second call of this method return at once.
    pluginFinishedLoading = true;
    delayedStartup = null;
  }

  /**
   * Delayed startup.
   * Needs be started before any project opened.
   */
  private class IntellijDelayedStartup implements Runnable {
    private long finishLoadingAt;

    void start() {
      // Daemon, so this thread never keeps the JVM alive on exit.
      Thread initThread = new Thread(this, PLUGIN_STARTUP_THREAD_NAME);
      initThread.setDaemon(true);
      initThread.start();
    }

    @Override
    public void run() {
      try {
        log.debug("JRebelIdeaPlugin start waiting");
        // TODO: remove hand-made delay logic
        // Wait a while before the actual initialization, so that the IDE can finish
        // preparing the plugins and send the possible earlyInit or projectOpened-events.
        delayMore(10);

        // Polls once a second and ends when the deadline has passed, the thread is interrupted, or
        // delayedStartup was cleared. With no project opening, it ends about 10 s after start.
        while (!isDelayedLoadingProbablyFinished() && !Thread.currentThread().isInterrupted() && delayedStartup != null) {
          try {
            log.debug("JRebelIdeaPlugin wait loading");
            Thread.sleep(TimeUnit.SECONDS.toMillis(1));
          } catch (InterruptedException e) {
            log.error(e);
            // Restores the interrupt flag so the loop condition sees it and exits;
            // onIdeProbablyFinishedLoading still runs afterwards.
            Thread.currentThread().interrupt();
          }
        }

        // Runs on this startup thread, not on the UI thread.
        onIdeProbablyFinishedLoading();

        // XXX debugging stuff
        Project[] openProjects = ProjectManager.getInstance().getOpenProjects();
        // The loop below only logs the open projects and their modules; it changes no state.
        log.debug("We have " + openProjects.length + " open projects");
        for (Project project : openProjects) {
          log.debug("project: " + project + ", isDisposed=" + project.isDisposed());
          if (!project.isDisposed()) {
            for (Module module : ModuleManager.getInstance(project).getModules()) {
              log.debug("module: " + module.getName());
            }
          }
        }
        log.debug("JRebelIdeaPlugin start done");
      } catch (Throwable e) {
        // Unlike the constructor, failures here are logged as warnings and not rethrown, so the
        // thread simply ends.
        log.warn("JRebelIdeaPlugin start issue: " + e.getMessage(), e);
      }
    }

    /**
     * synchronized because the startup thread reads the deadline while projectOpened writes it
     * from other threads, and the long field is not volatile.
     */
    private synchronized boolean isDelayedLoadingProbablyFinished() {
      return System.currentTimeMillis() > finishLoadingAt;
    }

    /**
     * Overwrites the deadline rather than adding to it, so the latest call decides when loading
     * counts as finished.
     */
    private synchronized void delayMore(int seconds) {
      finishLoadingAt = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(seconds);
    }
  }

  @Override
  public void dispose() {
    log.debug("JRebelIdeaPlugin dispose start");

    // make sure that the delayed-init stuff is not initialized
    delayedStartup = null;

    // Shared startup and the debugger integration stop first, then the registered cleanup tasks
    // run in registration order.
    commonStartup.stop();
    JRebelIdeaDebuggerPlugin.stop();
    for (Runnable r : toCleanupOnDispose) {
      r.run();
    }
    // Clearing the list means a task registered once runs at most once, even if dispose is called
    // again.
    toCleanupOnDispose.clear();
    RebelImage.clearCache();
    log.debug("JRebelIdeaPlugin dispose done");
  }

  /**
   * Registers a task to run when the plugin is disposed.
   *
   * @param r task to do on unload.
   */
  public static void registerCleanupOnDispose(Runnable r) {
    // Tasks can be added at any time, but they run only when dispose is called.
    toCleanupOnDispose.add(r);
  }
}
