package org.zeroturnaround.jrebel.client.licensing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.nio.file.Files;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;

import stubs.backend.Backend;
import stubs.backend.IdeTrialRegistrationHandler;

/** Trial registration against the backend stand-in, which refuses every registration. */
public class HeadlessTrialAPITest {

  private static HttpServer backend;

  /** Activation from a key is never reached: the service issues no key. */
  private static final Licensing NO_ACTIVATION = (key, userId) -> {
    throw new AssertionError("activation reached with " + key);
  };

  @BeforeClass
  public static void startBackend() throws Exception {
    backend = Backend.start(0);
    // Every service URL then goes to the local backend, with the handler's path as base.
    System.setProperty("rebel.ide.staging_url",
        "http://127.0.0.1:" + backend.getAddress().getPort() + IdeTrialRegistrationHandler.PATH);
    System.setProperty("rebel.metadata.path", Files.createTempDirectory("prefs").toString());
  }

  @AfterClass
  public static void stopBackend() {
    backend.stop(0);
    System.clearProperty("rebel.ide.staging_url");
    System.clearProperty("rebel.metadata.path");
  }

  @After
  public void resetHostedSetting() {
    // The second test sets hosted_trial to false. Clearing it and the flag keeps the other test on
    // the default.
    System.clearProperty("rebel.ide.hosted_trial");
    HeadlessTrialAPI.resetFlag();
  }

  @Test
  public void hostedRegistrationIsRefused() {
    assertTrue(HeadlessTrialAPI.isTrialRegistrationAvailable());
    // With hosted_trial unset, hosted registration is the default.
    assertTrue(HeadlessTrialAPI.isHostedTrial());

    LicensingStatus status = register();

    assertFalse(status.isValid());
    // A refused registration reports fault code 3.
    assertEquals(3, status.getFailure().getFaultCode());
    assertTrue(status.getFailure().getErrorText(), status.getFailure().getErrorText().contains("refused"));
    // A refused registration records no registered-via value.
    assertNull(PreferencesWrapper.getInstance().getStringPref("registered-via", null).getValue());
  }

  @Test
  public void legacyRegistrationIsRefusedToo() {
    System.setProperty("rebel.ide.hosted_trial", "false");
    assertFalse(HeadlessTrialAPI.isHostedTrial());

    LicensingStatus status = register();

    assertFalse(status.isValid());
    assertEquals(3, status.getFailure().getFaultCode());
  }

  private static LicensingStatus register() {
    TrialRegistrationFormData form = new TrialRegistrationFormData("Ann", "Lee", "ann@example.com", "test");
    return new HeadlessTrialAPI().registerTrial(form, NO_ACTIVATION, new JRebelLicensingImpl());
  }
}
