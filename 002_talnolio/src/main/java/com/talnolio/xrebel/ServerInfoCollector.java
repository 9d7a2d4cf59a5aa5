/*
 * Builds a flat map that describes the environment: the XRebel version, whether JRebel is present,
 * the user name, JVM properties, maximum heap, and the server name and version, followed by the
 * configured IDE properties. collect calls addRuntimeInfo, which calls addJvmInfo. System property
 * reads go through getFirstProperty, which picks the first non-blank value among its candidates.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.XRebelRuntime;

import java.util.HashMap;
import java.util.Map;

@Singleton
public class ServerInfoCollector {

  private final XRebelRuntime runtime;
  /**
   * This is the shared detector instance, so its cached presence result is reused by every caller.
   */
  private final JRebelDetector jrebel = JRebelDetector.INSTANCE;
  private final ServerInfo serverInfo;
  private final RebelConfiguration configuration;

  @Inject
  public ServerInfoCollector(RebelConfiguration configuration, XRebelRuntime runtime, ServerInfo serverInfo) {
    this.runtime = runtime;
    this.configuration = configuration;
    this.serverInfo = serverInfo;
  }

  public Map<String, Object> collect() {
    Map<String, Object> info = new HashMap<String, Object>();

    info.put("xrebel.version", runtime.getVersion());
    info.put("jrebel-present", jrebel.isPresent());
    info.put("user-name", getFirstProperty("user.name"));

    addRuntimeInfo(info);

    // Added last, so an IDE property whose key is already set here replaces that value.
    info.putAll(configuration.ideProperties);

    return info;
  }

  public void addRuntimeInfo(Map<String, Object> info) {
    addJvmInfo(info);

    info.put("max-memory", getMaxMemoryMb());
    info.put("server-name", serverInfo.getServerName());
    info.put("server-version", serverInfo.getServerVersion());
  }

  public void addJvmInfo(Map<String, Object> info) {
    info.put("jvm.name", getJvmName());
    info.put("jvm.version", getJavaVersion());
    info.put("jvm.vendor", getJavaVendor());
    info.put("jvm.arch", getFirstProperty("os.arch"));
  }

  private String getJavaVersion() {
    return getFirstProperty("java.version", "java.runtime.version", "java.fullversion");
  }

  private String getJavaVendor() {
    return getFirstProperty("java.vendor", "java.vm.vendor");
  }

  private String getJvmName() {
    return getFirstProperty("java.vm.name");
  }

  /**
   * Returns the first value that is neither null nor only whitespace, and does not trim it;
   * returns null if none qualifies. For example, if java.version is all blanks and
   * java.runtime.version is 1.8.0, the result is 1.8.0.
   */
  private String getFirstProperty(String... propertyNames) {
    for (String propertyName : propertyNames) {
      String propertyValue = System.getProperty(propertyName);
      if (propertyValue != null && propertyValue.trim().length() > 0) {
        return propertyValue;
      }
    }
    return null;
  }

  private String getMaxMemoryMb() {
    // Dividing by 1024 twice truncates: 268435456 bytes gives "256", and 268435455 gives "255".
    // The value is stored as a String, not a number.
    return String.valueOf(Runtime.getRuntime().maxMemory() / 1024 / 1024);
  }
}
