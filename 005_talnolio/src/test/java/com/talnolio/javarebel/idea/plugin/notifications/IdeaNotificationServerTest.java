package com.talnolio.javarebel.idea.plugin.notifications;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.intellij.openapi.project.impl.ProjectImpl;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.zeroturnaround.jrebel.ide.common.notifications.Level;
import org.zeroturnaround.jrebel.ide.common.notifications.Notification;
import org.zeroturnaround.jrebel.ide.common.notifications.NotificationProtocol;
import org.zeroturnaround.jrebel.ide.common.notifications.UserNotifications;
import org.zeroturnaround.jrebel.ide.common.notifications.producers.HtmlMessageProducer;

/**
 * The per-project notification server listens on 127.0.0.1, takes a notification an
 * application sends and hands it to the IDE's renderer, marked with the project it came to.
 */
public class IdeaNotificationServerTest {

  private ProjectImpl project;
  private IdeaNotificationServer.IdeaNotificationService service;

  @Before
  public void setUp() throws Exception {
    // Both properties point at a fresh temporary directory, so every run starts empty.
    String home = Files.createTempDirectory("rebel-home").toString();
    System.setProperty("rebel.user.home.dir", home);
    System.setProperty("rebel.metadata.path", home);
    project = new ProjectImpl("app", home);
    service = project.getService(IdeaNotificationServer.IdeaNotificationService.class);
    // This must run before getNotificationUrl. dispose in tearDown is its counterpart, so each
    // test gets its own server.
    service.projectOpened();
  }

  @After
  public void tearDown() {
    service.dispose();
  }

  @Test
  public void notificationPostedToTheProjectServerIsRendered() throws Exception {
    // The capacity is 1, so a second notification would make add throw IllegalStateException
    // inside the renderer.
    BlockingQueue<Notification> shown = new ArrayBlockingQueue<>(1);
    // The renderer is set on a shared instance and stays in place after this test.
    UserNotifications.getInstance().setRenderer((source, notification) -> shown.add(notification));

    String url = IdeaNotificationServer.getNotificationUrl(project);
    assertTrue(url, url.startsWith("http://127.0.0.1:"));
    // The form is URL-encoded, so "+" arrives as a space and the body reads "Class Foo reloaded".
    // The level "warning" becomes Level.WARNING.
    assertEquals(200, post(url + "notification", "title=Reloaded&message=Class+Foo+reloaded&level=warning"));

    // Rendering is not tied to the HTTP reply. poll waits up to 5 seconds and gives null on
    // timeout.
    Notification notification = shown.poll(5, TimeUnit.SECONDS);
    assertNotNull(notification);
    assertEquals(Level.WARNING, notification.getLevel());
    assertEquals("Class Foo reloaded", ((HtmlMessageProducer) notification.getMessageProducer()).getBody());
    // The server id must lead back to exactly this project instance.
    String serverId = notification.getProperty(NotificationProtocol.PROPERTY_SERVER_ID);
    assertSame(project, IdeaNotificationServer.getProjectFromServerId(serverId));
  }

  @Test
  public void notificationWithoutMessageIsRefused() throws Exception {
    String url = IdeaNotificationServer.getNotificationUrl(project);
    // There is no message field, so the request is refused with 400.
    assertEquals(400, post(url + "notification", "title=Empty"));
  }

  private static int post(String url, String form) throws Exception {
    HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
    c.setRequestMethod("POST");
    // Without this, getOutputStream refuses to give a stream.
    c.setDoOutput(true);
    c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
    try (OutputStream out = c.getOutputStream()) {
      out.write(form.getBytes(StandardCharsets.UTF_8));
    }
    // getResponseCode returns a 4xx code without throwing, so the refused request can be checked.
    int code = c.getResponseCode();
    c.disconnect();
    return code;
  }
}
