/*
 * Maps network interface names to MAC-style addresses by running ifconfig once and parsing its
 * text output. getMacAddress reads from the nested IfConfigCache, whose static map is filled by
 * running ifconfig, or /sbin/ifconfig when the first cannot be started, and passing the output to
 * parseIfConfig. Any failure leaves the map null, and every lookup then returns null.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IfConfigParser {

  private final static Logger log = LoggerFactory.getLogger(IfConfigParser.class);

  public static String getMacAddress(String displayName) {
    return IfConfigCache.lookup(displayName);
  }

  public static Map parseIfConfig(String tmp) {
    Map map = null;
    if (tmp != null) {
      try {
        map = parseAdapters(tmp);
      } catch (Exception ex) {
        log.debug("Error occurred:", ex);
        map = null;
      }
    }
    return map;
  }

  /**
   * A line starting with a letter or digit opens a new interface, named by its leading
   * alphanumeric run: "eth0: flags=..." gives eth0, and indented lines keep the current name. The
   * name is taken before the address search, so an address on the header line belongs to that
   * interface. A later address for the same name replaces the earlier one, and one found before
   * any header is stored under a null key.
   */
  private static Map parseAdapters(String output) throws Exception {
    Map map = new HashMap();
    BufferedReader reader = new BufferedReader(new StringReader(output));
    String interfaceName = null;
    String line;

    final Pattern pattern1 = Pattern.compile("(\\p{Alnum}+).*");
    final Pattern pattern2 = Pattern.compile("((\\p{XDigit}\\p{XDigit}\\:){5}\\p{XDigit}\\p{XDigit})");

    while ((line = reader.readLine()) != null) {

      Matcher matcher1 = pattern1.matcher(line);
      if (matcher1.matches()) {
        interfaceName = matcher1.group(1);
        log.trace("New adaptor: {}", interfaceName);
      }

      Matcher matcher2 = pattern2.matcher(line);
      if (matcher2.find()) {
        String macAddress = matcher2.group(0);
        log.trace("MAC {}", macAddress);
        map.put(interfaceName, macAddress);
      }

    }
    return map;
  }

  private static class IfConfigCache {

    /**
     * Class initialization runs ifconfig once, on the first lookup, and the result is kept for the
     * JVM's life.
     */
    private static final Map macAddresses = parseIfConfig(runIfConfig());

    /**
     * Run ifconfig command and return its output.
     *
     * @return ifconfig output
     * or
     * null on an error like IOException, timeout, etc
     */
    private static String runIfConfig() {

      String output;

      try {

        try {
          output = CommandRunner.execute("ifconfig");
        } catch (IOException ex) {
          /*
           * If ifconfig is not on PATH, try /sbin/ifconfig
           */
          output = CommandRunner.execute("/sbin/ifconfig");
        }

      } catch (Throwable t) {
        log.debug("Error occurred:", t);
        output = null;
      }

      return output;
    }

    public static String lookup(String displayName) {
      return macAddresses == null ? null : (String) macAddresses.get(displayName);
    }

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
