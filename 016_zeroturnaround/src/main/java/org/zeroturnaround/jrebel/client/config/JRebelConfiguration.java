package org.zeroturnaround.jrebel.client.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.function.Function;

import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Configuration of the IDE client. The default configuration is kept in {@value #PROPERTIES_FILE_NAME}
 * under {@link #getUserHomeDir()}; changed values are saved through the client adapter.
 */
public class JRebelConfiguration {

  private static final Log log = Log.getInstance(JRebelConfiguration.class);

  /** System property that overrides the client's storage directory. */
  public static final String USER_HOME_DIR_PROPERTY = "rebel.user.home.dir";

  static final String PROPERTIES_FILE_NAME = "jrebel.properties";

  /**
   * Guarded by the class lock that getDefault holds.
   */
  private static JRebelConfiguration defaultConfiguration;

  private final File file;
  private final Properties properties = new Properties();

  JRebelConfiguration(File file) {
    this.file = file;
  }

  /**
   * The client's storage directory: the {@value #USER_HOME_DIR_PROPERTY} system property when set,
   * else ".rebel" under the user's home.
   */
  public static File getUserHomeDir() {
    String dir = System.getProperty(USER_HOME_DIR_PROPERTY);
    // A blank property counts as unset; a set value is trimmed.
    if (dir != null && !dir.trim().isEmpty()) {
      return new File(dir.trim());
    }
    return new File(System.getProperty("user.home"), ".rebel");
  }

  /** The configuration in the client's storage directory, read on first use. */
  public static synchronized JRebelConfiguration getDefault() {
    // The file location is fixed at first use. Unlike the temp and log directories, it does not
    // follow later changes of the system property.
    if (defaultConfiguration == null) {
      defaultConfiguration = new JRebelConfiguration(new File(getUserHomeDir(), PROPERTIES_FILE_NAME));
      defaultConfiguration.init();
    }
    return defaultConfiguration;
  }

  /** (Re)reads the values from the file; values not in the file keep their defaults. */
  public synchronized void init() {
    // Clearing first drops keys no longer in the file, as well as values set in memory but not yet
    // saved.
    properties.clear();
    // With no file, every property reads its default.
    if (file.isFile()) {
      try (InputStream in = new FileInputStream(file)) {
        properties.load(in);
      } catch (IOException e) {
        // The error is only logged; any values loaded before the failure stay.
        log.error("Failed to read " + file, e);
      }
    }
  }

  public synchronized void save() {
    File dir = file.getParentFile();
    // getParentFile is null for a bare file name.
    if (dir != null) {
      dir.mkdirs();
    }
    // This rewrites the whole file from the values in memory, so comments written by hand in it do
    // not survive.
    try (OutputStream out = new FileOutputStream(file)) {
      properties.store(out, null);
    } catch (IOException e) {
      log.error("Failed to write " + file, e);
    }
  }

  /** A value the user set in the file by hand, or null. */
  public synchronized String getCustomProperty(String key) {
    return properties.getProperty(key);
  }

  public File getTempDirectory() {
    File dir = new File(getUserHomeDir(), "temp");
    // The directory is created on every call; an existing one is left as it is.
    dir.mkdirs();
    return dir;
  }

  public String getLogDir() {
    return new File(getUserHomeDir(), "logs").getAbsolutePath();
  }

  /** Records the root of a project under the variable rebel.projectpath.&lt;id&gt; that rebel.xml files refer to. */
  public void addProjectPathVariable(String projectId, File projectRoot) {
    // Example: id "web" stores the root's absolute path under rebel.projectpath.web.
    setAndSave("rebel.projectpath." + projectId, projectRoot.getAbsolutePath());
  }

  public Property<LogLevel> logLevel() {
    // LogLevel.valueOf is case-sensitive, so "debug" falls back to INFO with a warning.
    return new Property<>("rebel.ide.log.level", LogLevel.INFO, LogLevel::valueOf);
  }

  public Property<Boolean> performanceLogging() {
    // Boolean.valueOf never throws: anything but "true" in any case reads as false.
    return new Property<>("rebel.ide.log.performance", false, Boolean::valueOf);
  }

  public Property<Integer> logThreadDumpingInterval() {
    // A value that is not a whole number falls back to 0 with a warning.
    return new Property<>("rebel.ide.log.threaddump.interval", 0, Integer::valueOf);
  }

  public Property<Boolean> restoreMissingRebelXml() {
    return new Property<>("rebel.ide.restore.rebel.xml", true, Boolean::valueOf);
  }

  public Property<Boolean> allowBuildInfo() {
    return new Property<>("rebel.ide.build.info", true, Boolean::valueOf);
  }

  public Property<String> licenseServerUrl() {
    // The identity parser never fails; a value of only spaces reads as "" rather than null.
    return new Property<>("rebel.license.server.url", null, v -> v);
  }

  public Property<String> licenseServerEmail() {
    return new Property<>("rebel.license.server.email", null, v -> v);
  }

  public Property<Integer> preferredLicense() {
    return new Property<>("rebel.ide.preferred.license", 0, Integer::valueOf);
  }

  private void setAndSave(String key, String value) {
    // Only the map change holds the lock. The adapter is called after it, when the new value is
    // already in memory.
    synchronized (this) {
      // Removing the key makes the property read its default again.
      if (value == null) {
        properties.remove(key);
      } else {
        properties.setProperty(key, value);
      }
    }
    JRebelClientAdapter.getInstance().asyncSaveConfiguration(this);
  }

  /** One typed value of the configuration. */
  public class Property<T> {
    private final String key;
    private final T defaultValue;
    private final Function<String, T> parser;

    /**
     * Each accessor call makes a new Property. Nothing is cached, and every getValue reads the
     * current properties.
     */
    Property(String key, T defaultValue, Function<String, T> parser) {
      this.key = key;
      this.defaultValue = defaultValue;
      this.parser = parser;
    }

    public T getValue() {
      String value = getCustomProperty(key);
      if (value == null) {
        return defaultValue;
      }
      try {
        // The value is trimmed before parsing, so " 5 " reads as 5.
        return parser.apply(value.trim());
      } catch (RuntimeException e) {
        log.warn("Ignoring invalid value '{}' of {}", value, key);
        return defaultValue;
      }
    }

    public void setValue(T value) {
      setAndSave(key, value == null ? null : String.valueOf(value));
    }
  }
}
