/*
 * Gathers a flat map of facts: the runtime's version, whether JRebel is present, JVM name,
 * version, vendor and architecture, max heap in megabytes, and server name and version. collect
 * calls addServerInfo, which calls addJvmInfo. The configured extra entries are added last, so
 * they replace any key already set.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.conf.RebelConfiguration;

import java.util.HashMap;
import java.util.Map;

@Singleton
public class SystemInfoCollector {

  private final XRebelRuntime runtime;
  private final JRebelDetector jrebelDetector = JRebelDetector.INSTANCE;
  private final ServerInfo serverInfo;
  private final RebelConfiguration configuration;

  @Inject
  public SystemInfoCollector(RebelConfiguration configuration, XRebelRuntime runtime, ServerInfo serverInfo) {
    this.runtime = runtime;
    this.configuration = configuration;
    this.serverInfo = serverInfo;
  }

  public Map<String, Object> collect() {
    Map<String, Object> sysInfo = new HashMap<String, Object>();
    sysInfo.put("xrebel.version", runtime.getVersion());
    sysInfo.put("jrebel-present", jrebelDetector.isPresent());
    addServerInfo(sysInfo);
    sysInfo.putAll(configuration.extraServerInfo);
    return sysInfo;
  }

  public void addServerInfo(Map<String, Object> sysInfo) {
    addJvmInfo(sysInfo);
    sysInfo.put("max-memory", getMaxMemory());
    sysInfo.put("server-name", serverInfo.getServerName());
    sysInfo.put("server-version", serverInfo.getServerVersion());
  }

  public void addJvmInfo(Map<String, Object> sysInfo){
    sysInfo.put("jvm.name", getJvmName());
    sysInfo.put("jvm.version", getJvmVersion());
    sysInfo.put("jvm.vendor", getJvmVendor());
    sysInfo.put("jvm.arch", getFirstProperty("os.arch"));
  }

  private String getJvmVersion() {
    // a bare feature number in java.version says little, so the full runtime version is used then
    try {
      // Integer.parseInt throws for "1.8.0_292", for "11.0.2" or for a missing property, and those
      // fall to the list below; only a bare number such as "17" switches to java.runtime.version.
      if (Integer.parseInt(getFirstProperty("java.version")) >= 9) {
        return getFirstProperty("java.runtime.version");
      }
    } catch (NumberFormatException e) {
      // ignore
    }

    return getFirstProperty("java.version", "java.runtime.version", "java.fullversion");
  }

  private String getJvmVendor() {
    return getFirstProperty("java.vendor", "java.vm.vendor");
  }

  private String getJvmName() {
    return getFirstProperty("java.vm.name");
  }

  /**
   * Returns the first property that is set and not blank, or null if none is.
   */
  private String getFirstProperty(String ...properties) {
    for (String property : properties) {
      String value = System.getProperty(property);
      if (value != null && value.trim().length() > 0) {
        return value;
      }
    }
    return null;
  }

  private String getMaxMemory() {
    // Converts bytes to whole megabytes by integer division; for example, 2147483648 gives "2048".
    return String.valueOf(Runtime.getRuntime().maxMemory() / 1024 / 1024);
  }
}
