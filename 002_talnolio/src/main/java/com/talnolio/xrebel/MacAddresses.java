/*
 * Finds an interface's hardware address through one strategy chosen when the class is initialized.
 * The preferred strategy calls NetworkInterface.getHardwareAddress through reflection and formats
 * the bytes. When that method does not exist, Windows systems fall back to the ipconfig-based
 * lookup by display name and others to the ifconfig-based lookup by name. getHardwareAddress turns
 * any failure into null.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;

import java.lang.reflect.Method;
import java.net.NetworkInterface;

class MacAddresses {

  private final static Logger log = LoggerFactory.getLogger(MacAddresses.class);

  private final static HardwareAddressStrategy strategy = selectStrategy();

  private interface HardwareAddressStrategy {
    public String getHardwareAddress(NetworkInterface intface) throws Exception;
  }

  private static class Java6HardwareAddress implements HardwareAddressStrategy {

    /**
     * Returns null when the method is absent, so selectStrategy falls back to parsing command
     * output.
     */
    public static HardwareAddressStrategy create() {
      try {
        Method method = NetworkInterface.class.getDeclaredMethod("getHardwareAddress");
        return new Java6HardwareAddress(method);
      } catch (NoSuchMethodException ex) {
        // ignored
        return null;
      } catch (Exception ex) {
        log.error("Failed to get method:", ex);
        return null;
      }
    }

    private final Method method;

    public Java6HardwareAddress(Method method) {
      this.method = method;
    }

    public String getHardwareAddress(NetworkInterface intface) throws Exception {
      return toMacString((byte[]) method.invoke(intface));
    }

    public String toString() {
      return "Java6";
    }

  }

  private static class IfConfigHardwareAddress implements HardwareAddressStrategy {

    public String getHardwareAddress(NetworkInterface intface) {
      String name = intface.getName();
      return IfConfigParser.getMacAddress(name);
    }

    public String toString() {
      return "IfConfig";
    }

  }

  private static class IpConfigHardwareAddress implements HardwareAddressStrategy {

    /**
     * Returns the ipconfig text unchanged, uppercase and hyphen-separated, unlike the
     * colon-separated lowercase form toMacString produces.
     */
    public String getHardwareAddress(NetworkInterface intface) {
      String displayName = intface.getDisplayName();
      return IpConfigParser.getMacAddress(displayName);
    }

    public String toString() {
      return "IpConfig";
    }

  }

  public static String getHardwareAddress(NetworkInterface intface) {
    try {
      return strategy.getHardwareAddress(intface);
    } catch (Exception ex) {
      log.debug("Failed to get hardware address:", ex);
      return null;
    }
  }

  private static HardwareAddressStrategy selectStrategy() {
    // Java 1.6+
    HardwareAddressStrategy strategy = Java6HardwareAddress.create();

    // fallback to ifconfig/ipconfig
    if (strategy == null)
      strategy = System.getProperty("os.name").startsWith("Windows") ?
          new IpConfigHardwareAddress() :
          new IfConfigHardwareAddress();
    log.debug("Using hardware address implementation: {}", strategy);
    return strategy;
  }

  static String toMacString(byte[] address) {
    return formatBytes(address);
  }

  /**
   * Each byte is masked to 0..255 and written as two lowercase hex digits, colon-separated: bytes
   * 0x00, 0x1A, 0xFF give 00:1a:ff. Null or empty input, as for interfaces without a hardware
   * address, gives null.
   */
  private static String formatBytes(byte[] bytes) {
    if (bytes == null || bytes.length == 0)
      return null;

    StringBuffer hex = new StringBuffer();
    for (int i = 0; i < bytes.length; i++) {
      int x = bytes[i] & 0xFF;
      if (x < 16)
        hex.append("0");
      hex.append(java.lang.Integer.toHexString(x));
      if (i < bytes.length - 1)
        hex.append(":");
    }
    return hex.toString();
  }

  static Class loadClass(String classBinName) {
    try {
      return Class.forName(classBinName);
    } catch (ClassNotFoundException ex) {
      // convert ClassNotFoundException to NoClassDefFoundError
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
    }
  }

  static Logger getLog() {
    return log;
  }

}
