/*
 * Chooses the license source at startup and activates one from user input. findLicense asks four
 * suppliers in turn: the settings URL and email, the license server configuration, a license file
 * in the supported locations, then JRebel's properties. It returns the first result that is
 * neither null nor an ErrorLicenseSource. Failures come back as ErrorLicenseSource objects
 * carrying a License.Usage, so the first failure found can be returned when nothing usable exists.
 * activate and activateWithCredentials build a source from a path or server URL and record its
 * type in the preferences.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.databind.ObjectMapper;
import com.talnolio.xrebel.bundled.com.google.common.base.Optional;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.com.google.inject.name.Named;
import com.talnolio.xrebel.bundled.javax.annotation.Nullable;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.licensing.License;
import com.talnolio.xrebel.licensing.LicenseStore;
import com.talnolio.xrebel.licensing.LicensingException;
import com.talnolio.xrebel.reporting.EventQueue;
import com.talnolio.xrebel.sdk.util.Maybe;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Decides which LicenseSource to use based on user config.
 *
 * <p>The sources are tried in this order:
 *
 * <ol>
 *   <li>License server url and email from the settings
 *   <li>License server settings file
 *   <li>A license file in any of the supported locations
 *   <li>The license server configured for JRebel in jrebel.properties
 * </ol>
 */
@Singleton
public class LicenseSourceFinder {

  private static final Logger log = LoggerFactory.getLogger("LicenseSourceFinder");

  private final LicenseStore licenseStore;
  private final LicenseSettings settings;
  private final EventQueue reporter;
  private final LicenseServerConfig licenseConfig;
  private final XRebelExecutorService executor;
  private final EventSink serverConnector;
  private final LicenseServerApiFactory licenseStorage;

  @Inject
  public LicenseSourceFinder(
      LicenseStore licenseStore,
      LicenseSettings settings,
      LicenseServerConfig licenseConfig,
      @Named("default") XRebelExecutorService executor,
      EventSink serverConnector,
      LicenseServerApiFactory licenseStorage,
      Optional<EventQueue> reporter) {
    this.licenseStore = licenseStore;
    this.settings = settings;
    this.reporter = reporter.b_2();
    this.licenseConfig = licenseConfig;
    this.executor = executor;
    this.serverConnector = serverConnector;
    this.licenseStorage = licenseStorage;
  }

  public LicenseSource findLicense() {
    // Suppliers run lazily in list order, so later sources are not read once an earlier one is
    // usable.
    List<LicenseSourceSupplier> sourceSuppliers = Arrays.asList(
        new LicenseSourceSupplier() {
          @Nullable
          @Override
          public LicenseSource get() {
            return fromSettingsUrl();
          }
        },
        new LicenseSourceSupplier() {
          @Nullable
          @Override
          public LicenseSource get() {
            return fromLicenseServer();
          }
        },
        new LicenseSourceSupplier() {
          @Nullable
          @Override
          public LicenseSource get() {
            return findInSupportedLocations();
          }
        },
        new LicenseSourceSupplier() {
          @Nullable
          @Override
          public LicenseSource get() {
            return fromJRebelConfig();
          }
        }
    );
    // The first non-null result is kept as the fallback. For example, a settings URL without an
    // email yields MISSING_EMAIL, and if nothing later is usable, that error is returned rather
    // than a later NOT_USED. findInSupportedLocations never returns null, so the result is never
    // null.
    LicenseSource fallback = null;
    for (LicenseSourceSupplier sourceSupplier : sourceSuppliers) {
      LicenseSource source = sourceSupplier.get();
      if (isUsable(source)) {
        return source;
      }
      if (fallback == null) {
        fallback = source;
      }
    }
    return fallback;
  }

  /**
   * Returns the dedicated source when its license is valid, or when an explicit license path is
   * set, in which case an invalid license is marked WRONG_LICENSE_PATH. That source is not an
   * ErrorLicenseSource, so findLicense stops there and does not try the JRebel config; otherwise
   * the result is NOT_USED.
   */
  private LicenseSource findInSupportedLocations() {
    log.info("using license in XRebel supported locations");
    DedicatedLicenseSource dedicated = new DedicatedLicenseSource(licenseStore, reporter, settings);
    if (settings.getLicensePath() != null && !dedicated.getLicense().isValid()) {
      dedicated.setUsage(License.Usage.WRONG_LICENSE_PATH);
      return dedicated;
    }
    return dedicated.getLicense().isValid() ? dedicated : notUsedSource();
  }

  /**
   * Any non-null result other than the error placeholder counts as usable, including a dedicated
   * source whose license is invalid.
   */
  private boolean isUsable(LicenseSource source) {
    return source != null && !(source instanceof ErrorLicenseSource);
  }

  /**
   * Returns null rather than an error when the license type is not LICSERVER, so this step adds no
   * fallback. A server configuration that cannot be read or parsed as JSON gives NOT_USED.
   */
  private LicenseSource fromLicenseServer() {
    if (settings.getLicenseType() == LicenseType2.LICSERVER) {
      log.info("using license server");
      try {
        LicenseServerInfo info = readLicenseServerInfo();
        return new LicServerLicenseSource(
            settings, licenseConfig, licenseStorage, executor, serverConnector, info);
      } catch (IOException e) {
        log.error("Failed to read license info from conf.", e);
        return notUsedSource();
      }
    }
    return null;
  }

  /**
   * Requires rebel.preferred.license to equal "1" and both a URL and an email. A missing URL or
   * email gives its own error usage, while an unreadable file, any other preferred value or a
   * failing server source gives NOT_USED.
   */
  private LicenseSource fromJRebelConfig() {
    Properties props = readJRebelProperties();
    if (props == null) {
      log.debug("Cannot read JRebel properties");
      return notUsedSource();
    }
    try {
      log.debug(props.toString());
      String preferredLicense = props.getProperty("rebel.preferred.license");
      String url = props.getProperty("rebel.license.url");
      String email = props.getProperty("rebel.license.email");
      if (!"1".equals(preferredLicense)) {
        // 1 is the license server
        log.debug(
            "JRebel config is readable, but the preferred license source is not license server");
        return notUsedSource();
      }
      if (url == null) {
        log.info("Cannot use JRebel license source as team url is missing");
        return errorSource(License.Usage.MISSING_URL);
      }
      if (email == null) {
        log.info("Cannot use JRebel license source as user email is missing");
        return errorSource(License.Usage.MISSING_EMAIL);
      }
      log.info("using JRebel config license server");
      return new LicServerLicenseSource(
          settings, licenseConfig, licenseStorage, executor, serverConnector, url, email);
    } catch (LicensingException e) {
      log.error(e.getMessage(), e);
      return notUsedSource();
    }
  }

  /**
   * A URL and an email together build a server source, with WRONG_CREDENTIALS if its constructor
   * throws. Having only one of the two gives MISSING_EMAIL or MISSING_URL, and having neither
   * gives null, so this step is skipped.
   */
  private LicenseSource fromSettingsUrl() {
      if (settings.getLicenseServerUrl() != null) {
          if (settings.getLicenseServerEmail() != null) {
              try {

                  return new LicServerLicenseSource(
                          settings,
                          licenseConfig,
                          licenseStorage,
                          executor,
                          serverConnector,
                          settings.getLicenseServerUrl(),
                          settings.getLicenseServerEmail());
              } catch (LicensingException e) {
                  log.warn("Failed to authenticate the license server with url: {} and email: {}", settings.getLicenseServerUrl(), settings.getLicenseServerEmail());
                  return errorSource(License.Usage.WRONG_CREDENTIALS);
              }
          }
          return errorSource(License.Usage.MISSING_EMAIL);
      }
      if (settings.getLicenseServerEmail() != null) {
          return errorSource(License.Usage.MISSING_URL);
      }
      return null;
  }

  private static interface LicenseSourceSupplier {

    @Nullable
    LicenseSource get();
  }

  private LicenseServerInfo readLicenseServerInfo() throws IOException {
    ObjectMapper mapper = new ObjectMapper();
    return mapper.readValue(settings.getLicenseServerConf(), LicenseServerInfo.class);
  }

  private LicenseSource errorSource(License.Usage usage) {
    return new ErrorLicenseSource(usage);
  }

  /**
   * Placeholder source that carries only a usage: findLicense treats it as unusable, reload does
   * nothing, and it always reports LICSERVER as its type.
   */
  private static class ErrorLicenseSource implements LicenseSource {

    private final License.Usage usage;

    public ErrorLicenseSource(License.Usage usage) {
      this.usage = usage;
    }

    @Override
    public void reload() {
      // there is no source, nothing to do at this point
    }

    @Override
    public LicenseType2 getType() {
      return LicenseType2.LICSERVER;
    }

    @Override
    public License getLicense() {
      // A new License is built from the usage on each call.
      return License.fromUsage(usage);
    }
  }


  private LicenseSource notUsedSource() {
    return errorSource(License.Usage.NOT_USED);
  }

  /**
   * Activates a license given a token string, which may be a license (url, path) and an email
   * separated by space.
   */
  public LicenseSource activate(String token) throws LicensingException {
    log.info("activating from token {}", token);
    if (token.contains(" ")) {
      String[] parts = token.split(" ");
      return activateWithCredentials(parts[0], parts[1]); // email
    } else {
      return activateWithCredentials(token, null); // pathOrUrl only
    }
  }

  /**
   * @param pathOrUrl a path to the filesystem, or a URL starting with http:// or https://
   * @param email null if a filesystem path is used, or a non-null string if pathOrUrl
   *     starts with http:// or https:// which specifies the user email for the server
   */
  public LicenseSource activateWithCredentials(String pathOrUrl, String email) throws LicensingException {
    LicenseSource result = null;
    if (pathOrUrl.startsWith("http://") || pathOrUrl.startsWith("https://")) {
      if (email == null) {
        throw new LicensingException(LicensingException.Reason.EMAIL_REQUIRED);
      }
      result =
          new LicServerLicenseSource(
              settings,
              licenseConfig,
              licenseStorage,
              executor,
              serverConnector,
              pathOrUrl,
              email);
    } else {
      result = new LicenseFile(Maybe.some(licenseStore), pathOrUrl, settings, reporter);
    }
    log.debug("Found license source: {}", result);
    // The preference is stored only after a source has been built, so an activation that throws
    // leaves it unchanged.
    storePreferredLicense(result);
    return result;
  }

  private void storePreferredLicense(LicenseSource source) {
    // Stores the type's string value, for example "licServer" for LICSERVER.
    settings.getPreferences().put("preferred.license", source.getType().getValue());
  }

  /**
   * Reads jrebel.properties from the .jrebel directory next to the license file. jrebel.properties
   * contains the license settings used by JRebel. Returns null if it cannot be read.
   */
  private Properties readJRebelProperties() {
    // The .jrebel folder is looked up in the license file's parent directory. An unreadable
    // properties file or a read error gives null, which fromJRebelConfig turns into NOT_USED.
    File licenceFile = settings.getLicenseFile();
    File homeDotFolder = new File(licenceFile.getParentFile(), ".jrebel");
    log.info("JRebel metadata directory: {}", homeDotFolder.getAbsolutePath());
    File propertiesFile = new File(homeDotFolder, "jrebel.properties");
    if (!propertiesFile.canRead()) {
      return null;
    }
    try (FileInputStream in = new FileInputStream(propertiesFile)) {
      Properties props = new Properties();
      props.load(in);
      log.trace(props.toString());
      return props;
    } catch (IOException e) {
      log.error("Failed to read license info from conf.", e);
      return null;
    }
  }

}
