package com.talnolio.xrebel;

import com.sun.net.httpserver.HttpServer;
import com.talnolio.xrebel.conf.DefaultConfiguration;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.licensing.EvaluationPeriod;
import com.talnolio.xrebel.licensing.License;
import com.talnolio.xrebel.licensing.LicenseActivationException;
import com.talnolio.xrebel.licensing.LicenseException;
import com.talnolio.xrebel.preferences.PreferencesBridge;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import stubs.backend.Backend;

import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * Activation with a license server URL and email goes to the license server, which refuses
 * (the backend stand-in refuses every request).
 */
public class LicenseServerRefusalTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private HttpServer backend;

  @Before
  public void startBackend() throws Exception {
    // Port 0 picks a free port; the tests build their URLs from the server's address.
    backend = Backend.start(0);
  }

  @After
  public void stopBackend() {
    backend.stop(0);
  }

  @Test
  public void activationAgainstLicenseServerIsRefused() throws Exception {
    // Empty properties, so no setting is given; the temporary folder keeps saved preferences from
    // leaking between tests.
    RebelConfiguration conf = new RebelConfiguration(new Properties()::getProperty, tmp.getRoot());
    PreferencesBridge prefs = new PreferencesBridge(conf, new ProductRuntime());
    LicenseSourceFinder finder = new LicenseSourceFinder(new EvaluationPeriod(prefs), new DefaultConfiguration(conf, prefs), null, null);

    String url = "http://127.0.0.1:" + backend.getAddress().getPort() + "/license";
    try {
      // The activation string is the URL, a space and the email.
      finder.activate(url + " user@example.com");
      fail("the license server refuses");
    } catch (LicenseActivationException e) {
      // A refusal by the license server surfaces as URL_INVALID with "Refused" in the message.
      assertEquals(LicenseException.ErrorCode.URL_INVALID, e.getCode());
      assertTrue(e.getMessage(), e.getMessage().contains("Refused"));
    }
    // nothing was saved that a later start could pick up as the license server to use
    assertNull(prefs.getString("licServerLicenseInfo"));
  }

  @Test
  public void goingOfflineWithSavedLicenseServerIsRefused() throws Exception {
    RebelConfiguration conf = new RebelConfiguration(new Properties()::getProperty, tmp.getRoot());
    PreferencesBridge prefs = new PreferencesBridge(conf, new ProductRuntime());
    String url = "http://127.0.0.1:" + backend.getAddress().getPort() + "/license";
    // what an earlier activation with a license server saves
    prefs.putString("preferred.license", "licServer");
    // The JSON holds the server URL and the user id that the source is created from.
    prefs.putString("licServerLicenseInfo", "{\"licenseServerUrl\":\"" + url + "\",\"userId\":\"user@example.com\"}");

    LicenseSource source = new LicenseSourceFinder(new EvaluationPeriod(prefs), new DefaultConfiguration(conf, prefs), null, null).createSource();
    // The saved server refuses, so the source reports REJECTED; the cast below holds because the
    // saved preference selects the license server source.
    assertEquals(License.LicenseStatus.REJECTED, source.getLicense().getStatus());
    try {
      ((LicenseServerSource) source).activate(7);
      fail("the license server refuses an offline lease");
    } catch (LicenseActivationException e) {
      assertTrue(e.getMessage(), e.getMessage().contains("Refused"));
    }
  }

  @Test
  public void activationWithoutEmailIsRejectedBeforeAnyRequest() throws Exception {
    RebelConfiguration conf = new RebelConfiguration(new Properties()::getProperty, tmp.getRoot());
    PreferencesBridge prefs = new PreferencesBridge(conf, new ProductRuntime());
    LicenseSourceFinder finder = new LicenseSourceFinder(new EvaluationPeriod(prefs), new DefaultConfiguration(conf, prefs), null, null);
    try {
      // The URL alone, with no email after it, fails with EMAIL_REQUIRED.
      finder.activate("http://127.0.0.1:" + backend.getAddress().getPort() + "/license");
      fail("an email is required");
    } catch (LicenseActivationException e) {
      assertEquals(LicenseException.ErrorCode.EMAIL_REQUIRED, e.getCode());
    }
  }
}
