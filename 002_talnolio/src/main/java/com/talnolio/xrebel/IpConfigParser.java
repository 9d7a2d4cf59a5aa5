/*
 * Maps Windows interface display names to MAC-style addresses by running "ipconfig /all" once and
 * parsing its output. The nested IpConfigCache fills its map at class initialization: it runs the
 * command, collects the display names Java reports for local interfaces, and passes both to
 * parseIpConfig. Any failure leaves the map null, so lookups return null.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;

import java.io.BufferedReader;
import java.io.StringReader;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IpConfigParser {

  private final static Logger log = LoggerFactory.getLogger(IpConfigParser.class);

  public static String getMacAddress(String displayName) {
    return IpConfigCache.lookup(displayName);
  }

  private static class IpConfigCache {

    private static final Map macAddresses = loadMacAddresses();

    private static String runIpConfig() {
      String output;

      try {
        output = CommandRunner.execute("ipconfig /all");
      } catch (Throwable t) {
        log.debug("Error occurred:", t);
        output = null;
      }

      return output;
    }

    public static Map loadMacAddresses() {
      Map map = null;

      String tmp = runIpConfig();
      if (tmp != null) {
        try {
          map = parseIpConfig(tmp, getDisplayNames());
        } catch (Exception ex) {
          log.debug("Error occurred:", ex);
          map = null;
        }
      }

      return map;
    }

    public static String lookup(String displayName) {
      return macAddresses == null ? null : (String) macAddresses.get(displayName);
    }

  }

  /**
   * Scans section by section: a line that starts with a capital letter and ends with a colon
   * starts a new section and clears the name. Within a section, a line whose text after its first
   * colon equals a known display name sets the name. The first line ending in six hyphen-separated
   * hex pairs, such as 00-1A-2B-3C-4D-5E, is stored under the name current at that point, or null
   * if none was set yet. Later address lines in the section are not stored.
   */
  public static Map parseIpConfig(String output, Set displayNames) throws Exception {
    log.trace(
        new StringBuffer().append("Display names: ").append(displayNames).toString());

    Map map = new HashMap();
    BufferedReader reader = new BufferedReader(new StringReader(output));
    String line;
    String interfaceName = null;

    final Pattern pattern1 = Pattern.compile("([A-Z].*)\\:$");
    final Pattern pattern2 = Pattern.compile("((\\p{XDigit}\\p{XDigit}-){5}\\p{XDigit}\\p{XDigit})$");

    boolean foundMac = false;

    while ((line = reader.readLine()) != null) {

      if (pattern1.matcher(line).matches()) {
        foundMac = false;
        interfaceName = null;
        continue;
      }

      Matcher matcher2 = pattern2.matcher(line);
      if (matcher2.find() && !foundMac) {
        String macAddress = matcher2.group(0);
        map.put(interfaceName, macAddress);
        foundMac = true;
        // Skipping the display-name test keeps an address line from being taken as a name.
        continue;
      }

      int i = line.indexOf(':');
      if (i != -1) {
        String tmp = line.substring(i + 1).trim();
        if (displayNames.contains(tmp))
          interfaceName = tmp;
      }

    }

    return map;
  }

  static Set getDisplayNames() throws SocketException {
    Set displayNames = new HashSet();

    Enumeration e = NetworkInterface.getNetworkInterfaces();
    if (e != null) {
      while (e.hasMoreElements()) {
        NetworkInterface i = (NetworkInterface) e.nextElement();
        displayNames.add(i.getDisplayName());
      }
    }

    return displayNames;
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
