/*
 * Serves as the IDE-side proxy source for the agent's HTTP client. It picks the first real HTTP
 * proxy IntelliJ selects for a URL and keeps proxy credentials in the IDE's stored passwords. A
 * single-slot AtomicReference holds the running background save task, so at most one save runs at
 * a time. While a save runs, proxy lookups report progress on that task's indicator. The slot is
 * cleared once the save ends.
 */
package com.talnolio.javarebel.idea.plugin.settings;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.util.proxy.CommonProxy;
import com.talnolio.http.ProxyProvider;
import com.talnolio.http.proxy.ProxyAuthStorage;
import com.talnolio.http.proxy.ProxySaveToPreferencesRunnable;

import java.net.InetSocketAddress;
import java.net.PasswordAuthentication;
import java.net.Proxy;
import java.net.URI;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.concurrent.atomic.AtomicReference;

import org.apache.hc.core5.http.HttpHost;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;

public class IntellijProxyProvider implements ProxyProvider, ProxyAuthStorage {

  private final static Log log = Log.getInstance(IntellijProxyProvider.class);

  /**
   * Non-null exactly while a save is considered in progress; this is the only shared state and
   * drives isComputingProxySettings and the progress updates in getProxyFor.
   */
  private final AtomicReference<SettingsSaveTask> currentSaveTask = new AtomicReference<>();

  public static IntellijProxyProvider getInstance() {
    return ApplicationManager.getApplication().getService(IntellijProxyProvider.class);
  }

  public boolean isComputingProxySettings() {
    return currentSaveTask.get() != null;
  }

  public void saveSettingsAsync() {
    SettingsSaveTask newTask = new SettingsSaveTask("JRebel: Storing proxy settings for agent");
    // compareAndSet from null lets only the first caller start a task, and a call made while a
    // save is running is ignored without error.
    if (currentSaveTask.compareAndSet(null, newTask)) {
      log.debug("Storing proxy settings for agent");
      ProgressManager.getInstance().run(newTask);
    }
  }

  @Override
  public @Nullable HttpHost getProxyFor(URI url) {
    try {
      // Progress is reported only while a save task has started running and stored its indicator;
      // otherwise lookups run silently.
      ProgressIndicator progressIndicator = currentSaveTask.get() != null ? currentSaveTask.get().progressIndicator : null;
      if (progressIndicator != null) {
        progressIndicator.setText2("Getting proxy for URL " + url);
        progressIndicator.setIndeterminate(false);
      }
      java.net.Proxy selectedProxy = null;
      for (java.net.Proxy p : CommonProxy.getInstance().select(url)) {
        // Skips direct and non-HTTP entries such as SOCKS, taking the first proxy that is both
        // real and of HTTP type.
        if (HttpConfigurableCompatibility.isRealProxy(p) && Proxy.Type.HTTP.equals(p.type())) {
          selectedProxy = p;
          break;
        }
      }
      if (progressIndicator != null) {
        // Each lookup adds 0.33 to the fraction, so about three lookups fill the bar during one
        // save.
        progressIndicator.setFraction(progressIndicator.getFraction() + 0.33);
      }
      if (selectedProxy == null) {
        return null;
      }
      // The cast relies on HTTP proxies having socket addresses; any failure here lands in the
      // catch and yields null.
      InetSocketAddress address = (InetSocketAddress)selectedProxy.address();
      log.info("Proxy address : {}", address);

      return new HttpHost(address.getHostString(), address.getPort());

    }
    catch (Exception e) {
      log.error("Error getting Intellij proxy settings ", e);
      // Any error is logged and treated as having no proxy, so callers connect directly rather
      // than fail.
      return null;
    }
  }

  @Override
  public PasswordAuthentication getAuthenticationFor(HttpHost host) {
    log.debug("IntellijProxyProvider getAuthenticationFor {}", host);
    log.debug("Asking proxy Username/Password");
    // Stored credentials for this host and port are tried first, and the user is prompted only
    // when none exist.
    PasswordAuthentication auth = HttpConfigurableCompatibility.getGenericPassword(
      host.getHostName(), host.getPort());
    if (auth != null) {
      return auth;
    }

    return HttpConfigurableCompatibility.getGenericPromptedAuthentication(
      "Proxy authentication: ", host.getHostName(), host.getHostName(), host.getPort(), false);
  }

  @Override
  public void authSucceeded(HttpHost host, PasswordAuthentication auth) {
    // Credentials that worked are saved for reuse by later getAuthenticationFor calls on the same
    // host and port.
    HttpConfigurableCompatibility.putGenericPassword(host.getHostName(), host.getPort(), auth, true);
  }

  @Override
  public void authFailed(HttpHost host) {
    CommonProxy.HostInfo hostInfo = new CommonProxy.HostInfo(null, host.getHostName(), host.getPort());
    // Removes the stored entry for this host and port, so the next authentication request prompts
    // again.
    HttpConfigurableCompatibility.removeGeneric(hostInfo);
  }

  public void setProxySavingState(boolean isSaving) {
    // Marks the provider as saving or not without running any task; this changes
    // isComputingProxySettings but leaves no indicator for progress reporting.
    currentSaveTask.set(isSaving ? new SettingsSaveTask("test") : null);
  }

  public class SettingsSaveTask extends Task.Backgroundable {

    /**
     * Stays null until run starts, which is why getProxyFor checks it before use.
     */
    private ProgressIndicator progressIndicator;

    public SettingsSaveTask(@NotNull String title) {
      // No project is attached, and the final true makes the task cancellable by the user.
      super(null, title, true);
    }

    @Override
    public void run(@NotNull ProgressIndicator progressIndicator) {
      this.progressIndicator = progressIndicator;
      // The actual save runs on the shared scheduler, while this task only waits and watches for
      // cancellation.
      var future = SharedScheduler.getExecutor().submit(new ProxySaveToPreferencesRunnable());
      try {
        // Waiting in 1-second slices means a user cancel is noticed within about a second; leaving
        // the loop stops the waiting but does not cancel the submitted future.
        while (!future.isDone() && !progressIndicator.isCanceled()) {
          try {
            future.get(1L, TimeUnit.SECONDS);
          }
          catch (TimeoutException ignored) {
            // Go check flag
          }
        }
      }
      catch (CancellationException ignored) {
        // Cancelled by user, OK
      }
      catch (InterruptedException e) {
        // Restores the interrupt flag so code higher up can still see the interruption.
        Thread.currentThread().interrupt();
      }
      catch (ExecutionException e) {
        // Clears the slot before throwing so later saves can still start after a failure.
        currentSaveTask.set(null);
        throw new RuntimeException(e.getCause());
      }
      // Reached after success, cancellation or interruption, and frees the slot for the next
      // saveSettingsAsync.
      currentSaveTask.set(null);
      log.debug("Stored proxy settings for agent");
    }

    @Override
    public void onCancel() {
      log.warn("User cancelled proxy settings save, agent may have stale configuration");
    }
  }
}
