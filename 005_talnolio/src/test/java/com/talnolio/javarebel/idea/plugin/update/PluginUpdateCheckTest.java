package com.talnolio.javarebel.idea.plugin.update;

import static org.junit.Assert.assertTrue;

import com.intellij.notification.Notification;
import com.intellij.notification.Notifications;
import com.intellij.openapi.application.ApplicationManager;
import com.sun.net.httpserver.HttpServer;
import com.talnolio.javarebel.idea.plugin.JRebelIdeaPlugin;
import com.talnolio.javarebel.idea.plugin.TestIde;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import org.junit.Test;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;

import stubs.backend.UpdateSiteHandler;

/**
 * At the plug-in's start the update check asks the plug-in repository (the setting
 * rebel.ide.plugins_url, here stubs/backend's update site) and offers the newer version it names.
 */
public class PluginUpdateCheckTest {

  /**
   * The check is started by the plug-in's own start-up, so the repository stub must be set and the
   * listener subscribed before the service is first fetched.
   */
  @Test
  public void newerVersionInTheRepositoryIsOffered() throws Exception {
    HttpServer backend = TestIde.prepare();
    try {
      // 2099.1.0 only has to be higher than the running plug-in's version for the check to offer
      // it.
      UpdateSiteHandler.setRelease("2099.1.0", "20990101", null);
      // Copy-on-write, because notifications may arrive on another thread than the one that
      // asserts.
      List<String> shown = new CopyOnWriteArrayList<>();
      ApplicationManager.getApplication().getMessageBus().connect().subscribe(Notifications.TOPIC, new Notifications() {
        @Override
        public void notify(Notification notification) {
          shown.add(notification.getContent());
        }
      });

      ApplicationManager.getApplication().getService(JRebelIdeaPlugin.class);
      // The check runs on the shared scheduler; its notification is shown on the event thread.
      SharedScheduler.getExecutor().submit(() -> { }).get();
      // An empty task returns only after work queued before it, so the check must be on the
      // scheduler and its notification on the event queue before these are submitted.
      SwingUtilities.invokeAndWait(() -> { });

      assertTrue(shown.toString(), shown.stream().anyMatch(c -> c.contains("Version 2099.1.0 of the plug-in is available")));
    } finally {
      backend.stop(0);
    }
  }
}
