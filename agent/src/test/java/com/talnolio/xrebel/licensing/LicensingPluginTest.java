package com.talnolio.xrebel.licensing;

import com.talnolio.xrebel.EventSink;
import com.talnolio.xrebel.ProductRuntime;
import com.talnolio.xrebel.UserSettingsManager;
import com.talnolio.xrebel.XRebelExecutorService;
import com.talnolio.xrebel.XRebelRuntime;
import com.talnolio.xrebel.XRebelRuntimeInfo;
import com.talnolio.xrebel.bootstrap.NoOpEventListener;
import com.talnolio.xrebel.bundled.com.google.inject.AbstractModule;
import com.talnolio.xrebel.bundled.com.google.inject.Guice;
import com.talnolio.xrebel.bundled.com.google.inject.name.Names;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.settings.UserSettings;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.util.Properties;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

/**
 * The licensing plug-in as the agent's injector builds it; with no license anywhere the agent
 * starts unlicensed.
 */
public class LicensingPluginTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void agentWithoutLicenseStartsUnlicensed() throws Exception {
    // Empty properties and a fresh temporary folder as the metadata directory, so no licence
    // setting is given and no licence file is there beforehand.
    final RebelConfiguration conf = new RebelConfiguration(new Properties()::getProperty, tmp.getRoot());
    // the bindings the agent's runtime module makes for the plug-ins
    LicenseManager licenseManager = Guice.createInjector(new AbstractModule() {
      @Override
      protected void configure() {
        bind(RebelConfiguration.class).toInstance(conf);
        bind(XRebelRuntime.class).toInstance(new XRebelRuntimeInfo());
        bind(com.talnolio.xrebel.sdk.XRebelRuntime.class).toInstance(new ProductRuntime());
        bind(EventSink.class).toInstance(new NoOpEventListener());
        // The executor is bound under the name "default", with one thread.
        bind(XRebelExecutorService.class).annotatedWith(Names.named("default")).toInstance(new XRebelExecutorService("default", 1, conf));
        bind(UserSettings.class).toInstance(UserSettingsManager.create(conf).getSettings());
      }
    }, new LicensingPlugin()).getInstance(LicenseManager.class);

    // The status is read only after initialization, the state the agent starts in.
    licenseManager.initialize();

    assertEquals(License.LicenseStatus.UNLICENSED, licenseManager.getStatus());
    assertFalse(licenseManager.isLicensed());
  }
}
