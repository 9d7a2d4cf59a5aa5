/*
 * Builds a flat map that describes the runtime version, whether JRebel is present, the user, the
 * JVM, the maximum heap and the server. collectInfo puts the base keys, addServerInfo adds the
 * JVM, memory and server keys, and the configuration's additional properties are applied last.
 * Property lookups yield null when no listed property is set and non-blank, so map values can be
 * null.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.XRebelRuntime;

import java.util.HashMap;
import java.util.Map;

@com.talnolio.xrebel.bundled.com.google.inject.Singleton
public class EnvironmentInfoCollector
{
  private final XRebelRuntime runtime;
  private final JRebelDetector jrebelDetector = JRebelDetector.INSTANCE;
  private final Describable serverInfo;
  private final RebelConfiguration configuration;

  @com.talnolio.xrebel.bundled.com.google.inject.Inject
  public EnvironmentInfoCollector(RebelConfiguration configuration, XRebelRuntime runtime, Describable serverInfo)
  {
    this.runtime = runtime;
    this.configuration = configuration;
    this.serverInfo = serverInfo;
  }

  public Map<String, Object> collectInfo()
  {
    Map entry = new HashMap();
    entry.put("xrebel.version", this.runtime.getVersion());
    entry.put("jrebel-present", this.jrebelDetector.isPresent());
    entry.put("user-name", getFirstProperty(new String[] { "user.name" }));
    addServerInfo(entry);
    // Applied last, so a configured key replaces a computed one; for example, a configured
    // "user-name" overrides the user.name system property.
    entry.putAll(this.configuration.additionalProperties);

    return entry;
  }

  public void addServerInfo(Map<String, Object> entry) {
    addJvmInfo(entry);

    entry.put("max-memory", getMaxMemory());

    entry.put("server-name", this.serverInfo.describe());
    entry.put("server-version", this.serverInfo.describeMarked());
  }

  public void addJvmInfo(Map<String, Object> entry)
  {
    entry.put("jvm.name", getJvmName());
    entry.put("jvm.version", getJvmVersion());
    entry.put("jvm.vendor", getJvmVendor());
    entry.put("jvm.arch", getFirstProperty(new String[] { "os.arch" }));
  }

  private String getJvmVersion() {
    return getFirstProperty(new String[] { "java.version", "java.runtime.version", "java.fullversion" });
  }
  private String getJvmVendor() {
    return getFirstProperty(new String[] { "java.vendor", "java.vm.vendor" });
  }
  private String getJvmName() {
    return getFirstProperty(new String[] { "java.vm.name" });
  }
  /**
   * Tries the names in array order and returns the first value that is set and not blank. For the
   * version lookup, a blank java.version falls through to java.runtime.version. Returns null when
   * none qualifies.
   */
  private String getFirstProperty(String[] props) {
    for (String prop : props) {
      String val = System.getProperty(prop);
      if ((val != null) && (val.trim().length() > 0))
        return val;
    }
    return null;
  }

  private String getMaxMemory()
  {
    // Dividing by 1024 twice turns the byte count into megabytes; for example, 536870912 bytes
    // becomes "512", truncated toward zero.
    long MB = 1024L;
    Runtime rt = Runtime.getRuntime();
    return String.valueOf(rt.maxMemory() / MB / MB);
  }
}
