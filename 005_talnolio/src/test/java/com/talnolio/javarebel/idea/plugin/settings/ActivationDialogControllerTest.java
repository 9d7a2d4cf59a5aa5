package com.talnolio.javarebel.idea.plugin.settings;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.ui.DialogWrapper;
import com.sun.net.httpserver.HttpServer;
import com.talnolio.javarebel.idea.plugin.actions.ActivateAction;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.swing.JTabbedPane;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.zeroturnaround.jrebel.client.licensing.LicensingStatus;
import org.zeroturnaround.jrebel.client.licensing.Watcher;
import org.zeroturnaround.jrebel.ide.common.ui.activation.ActivationPanelButton;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelLicenseActivationPanel;
import org.zeroturnaround.jrebel.ide.common.ui.activation.JRebelTrialOnlineActivationPanel;

import stubs.backend.Backend;
import stubs.backend.IdeLicenseServerHandler;
import stubs.backend.IdeTrialRegistrationHandler;

/**
 * In the activation dialog that the activation action opens, a licence-server activation (URL + e-mail) goes through the
 * agent's licensing to the licence server and a trial registration to the trial service; both
 * refuse, and the dialog shows the refusal. No licence is in force afterwards.
 */
public class ActivationDialogControllerTest {

  private HttpServer backend;

  @Before
  public void setUp() throws Exception {
    // Port 0 picks a free port. url() reads the one actually bound.
    backend = Backend.start(0);
    String home = Files.createTempDirectory("rebel-home").toString();
    System.setProperty("rebel.metadata.path", home);
    System.setProperty("rebel.user.home.dir", home);
    // Trial registration is sent to the stub backend's handler.
    System.setProperty("rebel.ide.staging_url", url(IdeTrialRegistrationHandler.PATH));
    IntellijJRebelClientAdapter.init();
  }

  @After
  public void tearDown() {
    DialogWrapper.setAnswerer(d -> DialogWrapper.CANCEL_EXIT_CODE);
    // The status is set back to LOADING so the next test does not start with this test's licensing
    // result.
    Watcher.getInstance().setLastLicensingStatus(LicensingStatus.LOADING);
    System.clearProperty("rebel.metadata.path");
    System.clearProperty("rebel.user.home.dir");
    System.clearProperty("rebel.ide.staging_url");
    backend.stop(0);
  }

  @Test
  public void licenceServerAndTrialAreRefusedAndTheDialogSaysSo() {
    List<String> shown = new ArrayList<>();
    DialogWrapper.setAnswerer(d -> {
      JTabbedPane tabs = find(d.getContentPane(), JTabbedPane.class);
      ActivationPanelButton primary = find(d.getContentPane(), ActivationPanelButton.class);
      JRebelLicenseActivationPanel license = find(tabs, JRebelLicenseActivationPanel.class);
      // LICENSE_SERVER mode takes only the server URL and the e-mail. The two nulls leave the
      // other fields empty.
      license.setData(new JRebelLicenseActivationPanel.Data(JRebelLicenseActivationPanel.Mode.LICENSE_SERVER, null, null,
          url(IdeLicenseServerHandler.PATH), "ann@example.com"));
      // doClick(0) presses the button without holding it down for a visible delay.
      primary.doClick(0);
      // Against "" any status text counts, including the first refusal.
      shown.add(await(license::getStatusText, ""));

      JRebelTrialOnlineActivationPanel trial = find(tabs, JRebelTrialOnlineActivationPanel.class);
      tabs.setSelectedComponent(trial);
      primary.doClick(0);
      // The trial result is read from the same status text. It must differ from the first refusal
      // to count as new.
      shown.add(await(license::getStatusText, shown.get(0)));
      return DialogWrapper.CANCEL_EXIT_CODE;
    });

    ActivateAction action = new ActivateAction();
    action.actionPerformed(AnActionEvent.createFromAnAction(action, null, "MainMenu", DataContext.EMPTY_CONTEXT));

    assertTrue(shown.get(0), shown.get(0).startsWith("Activation failed: License server responded with a non-success: SEATS_EXHAUSTED"));
    assertTrue(shown.get(1), shown.get(1).contains("Trial registration refused"));
    assertFalse(Watcher.getInstance().hasValidLicense());
  }

  private String url(String path) {
    return "http://127.0.0.1:" + backend.getAddress().getPort() + path;
  }

  /** Waits until the dialog, updated on the event thread, shows something other than before. */
  private static String await(Supplier<String> text, String before) {
    try {
      // This polls every 100 ms for up to 30 seconds. Each round first lets queued event-thread
      // work finish.
      for (long end = System.currentTimeMillis() + 30_000; System.currentTimeMillis() < end; Thread.sleep(100)) {
        SwingUtilities.invokeAndWait(() -> { });
        // A null status also counts as changed and is returned.
        if (!before.equals(text.get())) {
          return text.get();
        }
      }
    }
    catch (Exception e) {
      throw new AssertionError(e);
    }
    throw new AssertionError("the dialog still shows '" + before + "'");
  }

  private static <T> T find(Component c, Class<T> type) {
    // ActivationPanelButton matches only the one named "primary". For other types the first match
    // in depth-first order wins.
    if (type.isInstance(c) && (type != ActivationPanelButton.class || "primary".equals(c.getName()))) {
      return type.cast(c);
    }
    if (c instanceof Container) {
      for (Component child : ((Container) c).getComponents()) {
        T t = find(child, type);
        if (t != null) {
          return t;
        }
      }
    }
    // null means nothing was found, and callers fail on first use.
    return null;
  }
}
