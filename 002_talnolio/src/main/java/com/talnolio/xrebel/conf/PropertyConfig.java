/*
 * Supplies configuration values by key, checking JVM system properties first, then environment
 * variables, then a properties map. That map is filled either from a caller's map or from a file
 * found on disk. The runtime constructor builds the file name from the runtime's unixname, locates
 * it through findFile's ordered search, and loads and logs its entries; a missing file is only
 * logged and leaves the map empty. A file that exists but cannot be read aborts with
 * XRebelFatalException. getKeys unions the names from all three sources.
 */
package com.talnolio.xrebel.conf;

import com.talnolio.xrebel.AgentAccess;
import com.talnolio.xrebel.SetFactory;
import com.talnolio.xrebel.StreamUtils;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.SecurityController;
import com.talnolio.xrebel.sdk.XRebelFatalException;
import com.talnolio.xrebel.sdk.XRebelRuntime;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.security.PrivilegedAction;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

public class PropertyConfig implements KeyedPropertySource {
  private static final Logger log = LoggerFactory.getLogger("Core");

  /**
   * Holds only file or caller-supplied entries; system properties and environment variables are
   * not copied in but read again on every lookup.
   */
  private final Properties properties = new Properties();

  public PropertyConfig(Map<String, String> conf) {
    this.properties.putAll(conf); 
  }
  
  public PropertyConfig(XRebelRuntime rt) {
    String propFileName = rt.unixname() + ".properties";
    File propFileFile = findFile(rt, propFileName);
    if (propFileFile == null) {
      log.info("No " + propFileName + " found from file system.");
    } else {
      loadFile(propFileFile);
    }
  }
  
  /**
   * Precedence example: if key a is set both as a -Da system property and in the file, the system
   * property wins. The file value is used only when neither a system property nor an environment
   * variable of that exact name exists, and null is returned when no source has the key.
   */
  public String getProperty(String key) {
    String val = systemProperty(key);
    if (val != null) {
      return val;
    }

    val = environmentVariable(key);
    if (val == null && this.properties != null) {
      val = this.properties.getProperty(key);
    }

    return val;
  }
  
  private static String systemProperty(final String name) {
    // Both readers wrap the plain lookup in a PrivilegedAction run through
    // SecurityController.doWithoutSecurityManager and pass back whatever it returns.
    return SecurityController.doWithoutSecurityManager(new PrivilegedAction<String>() {
        public String readSystemProperty() {
          return System.getProperty(name);
        }

        public String run() {
          return readSystemProperty();
        }
    });
  }

  private static String environmentVariable(final String name) {
    return SecurityController.doWithoutSecurityManager(new PrivilegedAction<String>() {
        public String readEnvironmentVariable() {
          return System.getenv(name);
        }

        public String run() {
          return readEnvironmentVariable();
        }
    });
  }


  public Set<String> getKeys() {
    // A name present in several sources appears once; the set does not say which source
    // getProperty would take the value from.
    Set s = SetFactory.newSet();
    for (Iterator i = System.getProperties().keySet().iterator(); i.hasNext(); ) {
      String o = (String) i.next();
      s.add(o);
    }
    s.addAll(System.getenv().keySet());
    for (Iterator i = this.properties.keySet().iterator(); i.hasNext(); ) {
      String o = (String) i.next();
      s.add(o);
    }
    return s;
  }

  /**
   * putAll overwrites existing entries with the same key, so a later load replaces earlier values;
   * only the newly loaded props are logged.
   */
  private void addProperties(Properties props, String propertySource) {
    this.properties.putAll(props);

    logProperties("Rebel properties loaded from " + propertySource + ":", props);
  }

  private void loadFile(File f) {
    Properties props = loadProperties(f);
    addProperties(props, f.toString());
  }
  
  /**
   * The stream is closed in finally whether loading succeeds or fails, and any IOException becomes
   * a fatal exception naming the file.
   */
  public static Properties loadProperties(File f) {
    BufferedInputStream r = null;
    try {
      r = new BufferedInputStream(new FileInputStream(f));
      
      return readProperties(r);
      
    } catch (IOException e) {
      throw new XRebelFatalException("Could not load properties from '" + f + "'", e);
    } finally {
      StreamUtils.closeQuietly(r);
    }
  }

  private static Properties readProperties(InputStream is) throws IOException {
    Properties props = new Properties();
    props.load(is);
    return props;
  }

  /**
   * Search order, first hit wins: the file named by the xrebel.properties system property if it
   * exists; otherwise, when xrebel.metadata.path is set, that directory's file or null; otherwise
   * the file in a dot-directory named after unixname under user.home; otherwise the file beside
   * the agent jar. For unixname xrebel the home candidate is ~/.xrebel/xrebel.properties.
   */
  private static File findFile(final XRebelRuntime prt, final String propFileName) {
    String s = systemProperty("xrebel.properties");
    if (s != null) {
      File r = new File(s);
      if (r.exists()) {
        return r;
      }
      // A nonexistent explicit path is only logged; the search then continues with the remaining
      // locations.
      log.info("The file does not exist at the specified path: " + s);
    }

    s = systemProperty("xrebel.metadata.path");
    if (s != null) {
      File f = new File(s, propFileName);
      // Once the metadata path is set, the search ends here even when the file is missing there.
      return f.isFile() ? f : null;
    }

    String userHome = System.getProperty("user.home");
    if (userHome != null) {
      File r = new File(new File(userHome, "." + prt.unixname()), propFileName);
      if (r.isFile()) {
        return r;
      }
    }

    // fall back to the directory next to the agent
    File rtDir = AgentAccess.getAgentFile();
    if (rtDir != null) {
      File r = new File(rtDir.getParentFile(), propFileName);
      if (r.isFile()) {
        return r;
      }
    }

    return null;
  }
  
  

  /**
   * Skips all formatting when info logging is off. Entries are printed sorted by key through a
   * TreeMap copy; if building that copy throws, for example on keys that are not mutually
   * comparable, the error is logged and the unsorted map is printed instead. Any other failure is
   * logged rather than thrown, so loading never stops because of logging.
   */
  private static void logProperties(String header, Map<Object, Object> m) {
    if (!log.isInfoEnabled()) {
      return;
    }
    try {
      StringWriter sw = new StringWriter();
      BufferedWriter bw = new BufferedWriter(sw);
      bw.write(header);
      bw.newLine();

      Map m2 = m;
      try {
        m2 = new TreeMap(m2);
      } catch (Exception e) {
        log.error(null, e);
      }
      for (Iterator i = m2.entrySet().iterator(); i.hasNext(); ) {
        Map.Entry e = (Map.Entry) i.next();
        bw.write(e.getKey() + "=" + e.getValue());
        bw.newLine();
      }
      bw.flush();

      log.info(sw.getBuffer().toString());
    } catch (Throwable t) {
      log.error(null, t);
    }
  }
  
  
}
