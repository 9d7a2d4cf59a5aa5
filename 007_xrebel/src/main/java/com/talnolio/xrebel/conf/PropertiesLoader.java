/*
 * Finds the runtime's properties file on disk, reads it into a Properties object and wraps it in a
 * PropertiesConfiguration, logging every loaded key and value. The search in findPropertiesFile
 * stops at its first hit. When nothing is found, load returns a configuration backed by an empty
 * map instead of failing. A file that is found but cannot be read is reported as an
 * XRebelFatalException.
 */
package com.talnolio.xrebel.conf;

import com.talnolio.xrebel.AgentAccess;
import com.talnolio.xrebel.StreamUtils;
import com.talnolio.xrebel.sdk.SecurityController;
import com.talnolio.xrebel.sdk.XRebelFatalException;
import com.talnolio.xrebel.sdk.XRebelRuntime;
import com.talnolio.xrebel.sdk.logging.EarlyLogger;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * <p>The place, where {@code properties} file is being looked for and content is loaded from.</p>
 *
 * <p>Properties are loaded not from a {@link ClassLoader} resource, but from a file.</p>
 */
public class PropertiesLoader {

  private final XRebelRuntime runtime;
  private static final EarlyLogger LOG = EarlyLogger.getInstance();

  public PropertiesLoader(XRebelRuntime runtime) {
    this.runtime = runtime;
  }

  public PropertiesConfiguration load() {
    // For a runtime whose unixname is "xrebel" the file searched for is xrebel.properties.
    String propertiesName = runtime.unixname() + ".properties";
    File propertiesFile = findPropertiesFile(runtime, propertiesName, LOG);

    if (propertiesFile == null) {
      LOG.info("No {} found from file system.", propertiesName);
      return new PropertiesConfiguration(Collections.<String, String>emptyMap());
    }

    Properties properties = loadFile(propertiesFile);
    logProperties("Rebel properties loaded from " + propertiesFile + ":", properties, LOG);

    return new PropertiesConfiguration(properties);
  }

  /**
   * @param propertiesFile is a file, that contains properties
   * @return properties, that are loaded from {@code propertiesFile}
   */
  public static Properties loadFile(File propertiesFile) {
    BufferedInputStream is = null;
    // Any IOException is wrapped in the unchecked XRebelFatalException. This includes
    // FileNotFoundException when the xrebel.properties path names a directory, since that branch
    // checks only exists(). The finally block closes the stream after success and failure alike.
    try {
      is = new BufferedInputStream(new FileInputStream(propertiesFile));
      return readProperties(is);
    } catch (IOException io) {
      throw new XRebelFatalException("Could not load properties from '" + propertiesFile + "'", io);
    } finally {
      StreamUtils.closeQuietly(is);
    }
  }

  private static Properties readProperties(InputStream resourceStream) throws IOException {
    Properties answer = new Properties();
    // Properties.load reads the stream as ISO 8859-1 text in key=value form.
    answer.load(resourceStream);

    return answer;
  }

  private File findPropertiesFile(XRebelRuntime rt, String propertiesName, EarlyLogger logger) {
    // An explicit path in xrebel.properties wins; if nothing exists there the miss is logged and
    // the search goes on.
    String propertiesPath = getSystemProperty("xrebel.properties");
    if (propertiesPath != null) {
      File fileByProp = new File(propertiesPath);
      if (fileByProp.exists()) {
        return fileByProp;
      }
      logger.info("The file does not exist at the specified path: {}", propertiesPath);
    }

    String metadataPath = getSystemProperty("xrebel.metadata.path");
    // A set xrebel.metadata.path ends the search either way: if it holds no regular file with that
    // name, null is returned and the home and agent directories are never checked.
    if (metadataPath != null) {
      File propFile = new File(metadataPath, propertiesName);
      return propFile.isFile() ? propFile : null;
    }

    String homeDir = System.getProperty("user.home");
    if (homeDir != null) {
      // E.g. user.home/.xrebel/xrebel.properties when unixname is "xrebel"; a directory with that
      // name is skipped by isFile.
      File appDir = new File(homeDir, "." + rt.unixname());
      File propertiesFile = new File(appDir, propertiesName);
      if (propertiesFile.isFile()) {
        return propertiesFile;
      }
    }

    // Look for the properties file next to the agent jar
    File xrebelHome = AgentAccess.getAgentFile();
    if (xrebelHome != null) {
      File propertiesFile = new File(xrebelHome.getParentFile(), propertiesName);
      if (propertiesFile.isFile()) {
        return propertiesFile;
      }
    }

    return null;
  }

  /**
   * Builds the description plus one key=value line per entry in a string buffer and emits it as a
   * single info message.
   */
  private void logProperties(String descr, Map<Object, Object> properties, EarlyLogger logger) {
    try {
      StringWriter stringWriter = new StringWriter();
      BufferedWriter w = new BufferedWriter(stringWriter);
      w.write(descr); w.newLine();
      Map<Object, Object> convertedProperties = properties;
      try {
        // TreeMap sorts the entries by key so the log order is stable; if the keys cannot be
        // compared with each other the copy throws, the error is logged and the unsorted map is
        // used.
        convertedProperties = new TreeMap<Object, Object>(convertedProperties);
      } catch (Exception e) {
        logger.error(null, e);
      }
      for (Map.Entry entry : convertedProperties.entrySet()) {
        w.write(String.valueOf(entry.getKey()) + "=" + entry.getValue());
        w.newLine();
      }
      w.flush();

      logger.info(stringWriter.getBuffer().toString());
    }
    catch (Throwable t) {
      logger.error(null, t);
    }

  }

  /**
   * Runs System.getProperty inside a PrivilegedAction handed to
   * SecurityController.doWithoutSecurityManager; used for the xrebel.* lookups.
   */
  private String getSystemProperty(final String name) {
    return SecurityController.doWithoutSecurityManager(new PrivilegedAction<String>(){
      @Override
      public String run() {
        return System.getProperty(name);
      }
    });
  }

}
