/*
 * Lists the machine's IPv4 addresses in a preferred order and picks the first as the primary one.
 * The local host address comes first when it is a non-loopback IPv4 address. It is followed by one
 * IPv4 address from each interface in sorted order, counting an interface only when MacAddresses
 * reports a hardware address for it. Interfaces whose names start with eth or en, in any case, are
 * sorted by name ahead of all others, which keep the order the platform enumerates them.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class LocalAddresses {

  private final static Logger log = LoggerFactory.getLogger(LocalAddresses.class);

  /**
   * Returns null when no address qualifies.
   */
  public static Inet4Address getPrimaryIpv4Address() throws SocketException {

    List local = getLocalIpv4Addresses();
    if (local.isEmpty())
      return null;

    return (Inet4Address) local.get(0);
  }

  public static List getLocalIpv4Addresses() throws SocketException {

    final List ipv4Addresses = new ArrayList();

    // find it through default interface
    try {
      final InetAddress localHost = InetAddress.getLocalHost();
      if (!localHost.isLoopbackAddress()) {
        int length = localHost.getAddress().length;
        if (length == 4 && localHost instanceof Inet4Address) {
          ipv4Addresses.add(localHost);
        }
      }
    } catch (Exception ex) {
      // ignored
    }

    // scan other interfaces
    for (Iterator iface = getSortedInterfaces().iterator(); iface.hasNext();) {

      Inet4Address inet4Address = findIpv4Address((NetworkInterface) iface.next());
      if (inet4Address != null)
        ipv4Addresses.add(inet4Address);
    }

    return ipv4Addresses;
  }

  public static List getSortedInterfaces() throws SocketException {
    final List result = new ArrayList();
    // TreeMap orders ethernet-like names as strings, so en0, en1, eth0, eth10, eth2 come in that
    // order.
    final Map eths = new TreeMap();
    final List other = new ArrayList();

    final Enumeration interfaces = NetworkInterface.getNetworkInterfaces();
    if (interfaces != null) {

      for (; interfaces.hasMoreElements();) {
        NetworkInterface networkInterface = (NetworkInterface) interfaces.nextElement();

        final String name = networkInterface.getName();
        if (isEthernetName(name))
          eths.put(name, networkInterface);
        else
          other.add(networkInterface);
      }

    }

    result.addAll(eths.values());
    result.addAll(other);

    return result;
  }

  private static boolean isEthernetName(String name) {
    name = name.toLowerCase();
    return name.startsWith("eth") || name.startsWith("en");
  }

  /**
   * Returns the first IPv4 address of the interface, or null if it has none or no hardware
   * address; interfaces without one, such as loopback per getMacAddress, drop out here.
   */
  private static Inet4Address findIpv4Address(NetworkInterface networkInterface) {

    for (Enumeration addresses = networkInterface.getInetAddresses(); addresses.hasMoreElements();) {

      InetAddress inetAddress = (InetAddress) addresses.nextElement();

      // IPv4 only
      if (inet4AddressClass.isAssignableFrom(inetAddress.getClass())) {

        // must have MAC as well
        if (getMacAddress(networkInterface) != null)
          return (Inet4Address) inetAddress;
      }
    }

    return null;
  }

  /**
   * Get the MAC address of providen network interface.
   *
   * @param  networkInterface network interface
   * @return MAC address of the network interface or null when
   *         doesn't have one (i.e. loopback iface) or when the
   *         method fails to get the value
   */
  public static String getMacAddress(NetworkInterface networkInterface) {
    if(networkInterface == null) {
      return null;
    }
    return MacAddresses.getHardwareAddress(networkInterface);
  }

  /**
   * Turning the checked exception into an unchecked error lets static initializers such as
   * inet4AddressClass call this without a try block.
   */
  static Class loadClass(String classBinName) {
    try {
      return Class.forName(classBinName);
    } catch (ClassNotFoundException ex) {
      // convert ClassNotFoundException to NoClassDefFoundError
      throw (NoClassDefFoundError) new NoClassDefFoundError().initCause(ex);
    }
  }

  static Class inet4AddressClass = loadClass("java.net.Inet4Address");

}
