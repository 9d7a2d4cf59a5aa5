/*
 * Decides which license source to use and creates it. The constructor builds a license-server
 * client configuration from product info, the installation guid stored in preferences, and
 * environment settings. createSource picks a license-server source when configured for one, and
 * otherwise a file-based LicenseManager. If the server request cannot be parsed, it falls back to
 * an inert server-type source. activate builds a source from a key or from a URL plus email, and
 * records the chosen type in preferences.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.databind.ObjectMapper;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.name.Named;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelEnvironment;
import com.talnolio.xrebel.licensing.EvaluationPeriod;
import com.talnolio.xrebel.licensing.InstallationGuid;
import com.talnolio.xrebel.licensing.License;
import com.talnolio.xrebel.licensing.LicenseActivationException;
import com.talnolio.xrebel.licensing.LicenseException;
import com.talnolio.xrebel.sdk.ProductInfo;
import com.talnolio.xrebel.sdk.reporting.Reporting;
import com.talnolio.xrebel.sdk.util.Maybe;

import java.io.IOException;

public class LicenseSourceFinder {

  private static final Logger LOG = LoggerFactory.getLogger("LicenseSourceFinder");

  private final EvaluationPeriod licenseStore;
  private final RebelEnvironment config;
  private final Reporting reporting;
  private final XRebelExecutorService executorService;
  private final LicenseServerConfig licenseClient;

  /**
   * The licensing plugin's instance; no usage reporting is handed to the license sources.
   */
  @Inject
  public LicenseSourceFinder(EvaluationPeriod licenseStore, RebelEnvironment config, @Named("default") XRebelExecutorService executorService) {
    // Used for injection; passes no Reporting instance.
    this(licenseStore, config, null, executorService);
  }

  public LicenseSourceFinder(EvaluationPeriod licenseStore, RebelEnvironment config, Reporting reporting, XRebelExecutorService executorService) {
    this.licenseStore = licenseStore;
    this.config = config;
    this.reporting = reporting;
    this.executorService = executorService;

    licenseClient = new DefaultLicenseServerConfiguration(
      ProductInfo.getProductName(),
      new InstallationGuid(config.getPreferences()).getInstallationGuid(),
      ProductInfo.getVersion(),
      config.getBaseUrl(),
      config.isDebug(),
      config.getPort());
  }

  public LicenseSource createSource() {
    if (config.getLicense() == LicenseType2.LICSERVER) {
      LOG.info("using license server");
      LicenseRequest request;
      try {
        // The request is parsed as JSON text taken from config.getUserName(); parse errors surface
        // as IOException.
        request = readLicenseFile();
        return new LicenseServerSource(config, licenseClient, executorService, request);
      } catch (IOException ex) {
        LOG.error("Failed to read license info from conf.", ex);
        return createFallbackSource();
      }
    } else {
      LOG.info("using dedicated license file");
      return new LicenseManager(Maybe.some(licenseStore), config, reporting);
    }
  }

  public LicenseRequest readLicenseFile() throws IOException {
    return new ObjectMapper().readValue(config.getUserName(), LicenseRequest.class);
  }

  /**
   * Reports the server type but never reloads and always returns License.create().
   */
  private LicenseSource createFallbackSource() {
    return new LicenseSource() {
      @Override
      public LicenseType2 getType() {
        return LicenseType2.LICSERVER;
      }

      @Override
      public License getLicense() {
        return License.create();
      }

      @Override
      public void reload() {
        // no-op
      }
    };
  }

  public LicenseSource activate(String token) throws LicenseActivationException {
    LOG.info("activating from token {}", token);
    if (token.contains(" ")) {
      String[] parts = token.split(" ");
      return activate(parts[0], parts[1]);
    } else {
      return activate(token, null);
    }
  }

  /**
   * A URL requires an email and otherwise throws EMAIL_REQUIRED; any other text is treated as a
   * license key for LicenseManager. The preference is saved only after a source has been created.
   */
  public LicenseSource activate(String keyOrUrl, String email) throws LicenseActivationException {
    LicenseSource source;

    if (keyOrUrl.startsWith("http://") || keyOrUrl.startsWith("https://")) {
      if (email == null) {
        throw new LicenseActivationException(LicenseException.ErrorCode.EMAIL_REQUIRED);
      }
      source = new LicenseServerSource(config, licenseClient, executorService, keyOrUrl, email);
    } else {
      source = new LicenseManager(Maybe.some(licenseStore), keyOrUrl, config, reporting);
    }
    LOG.debug("Found license source: {}", source);
    savePreference(source);
    return source;
  }

  /**
   * Stores the source type's string value under "preferred.license".
   */
  private void savePreference(LicenseSource source) {
    config.getPreferences().putString("preferred.license", source.getType().getValue());
  }
}
