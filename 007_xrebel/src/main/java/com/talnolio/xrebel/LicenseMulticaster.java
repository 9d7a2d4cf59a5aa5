/*
 * Detects the same license in use on another machine of the local network by exchanging
 * checksummed UDP multicast packets on port 32311. The constructor joins the group with one socket
 * and reader thread per eligible interface. It then starts two daemon threads: one rechecks
 * interfaces every minute, and one waits for triggerReload and then sends this machine's uid, guid
 * and MAC on every socket. A reader that receives a valid packet with the same uid, a different
 * guid and a MAC not found on this machine logs a banner and calls listener.onChange. The socket
 * set is shared by all threads, and stop clears running and closes the sockets.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.common.base.Charsets;
import com.talnolio.xrebel.bundled.org.apache.commons.codec.binary.Base64;
import com.talnolio.xrebel.licensing.License;
import com.talnolio.xrebel.sdk.XRebelFatalException;
import com.talnolio.xrebel.sdk.logging.console.ConsoleLogger;
import com.talnolio.xrebel.sdk.util.Strings;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.zip.CRC32;

/**
 * Exchanges license multicasts on the local network and notifies the
 * listener when the same license is found in use on another machine.
 */
public final class LicenseMulticaster {

  private static final ConsoleLogger LOG = ConsoleLogger.getInstance();
  /**
   * Gates the diagnostic log lines only; printBanner logs whether or not this is set.
   */
  private static boolean debugEnabled = false;

  /**
   * A synchronized set only guards single calls, so code that iterates over it must hold the set's
   * own lock, as checkInterfaces, isJoined and MessageSender do.
   */
  private final Collection<MulticastSocket> sockets = Collections.synchronizedSet(new HashSet<MulticastSocket>());
  private final InetAddress multicastGroup;

  /**
   * Time of the last accepted triggerReload, used to allow at most one send request per minute.
   */
  private volatile long lastReloadTime = 0;
  private final Object reloadLock = new Object();
  /**
   * Handshake flag between triggerReload and MessageSender, read and written under reloadLock so
   * the waiting loop can tell a real request from a spurious wakeup.
   */
  private volatile boolean reloadRequested = false;
  /**
   * Once false, each background thread exits the next time it wakes.
   */
  private volatile boolean running = true;
  private final License license;
  private final ReloadListener listener;
  private final byte[] guid;

  public LicenseMulticaster(byte[] guid, License license, ReloadListener listener) {
    InetAddress address = null;
    try {
      // If the group address cannot be resolved, multicastGroup stays null.
      address = InetAddress.getByName("239.194.049.099");
    } catch (UnknownHostException e) {
      // leave the group address null
    }
    multicastGroup = address;
    this.guid = guid;
    this.license = license;
    this.listener = listener;

    // multicast is only enabled on JVMs newer than 1.5
    String version = System.getProperty("java.version");
    try {
      // Parses the first three characters of java.version: "1.8.0_292" gives 1.8 and enables
      // multicast, "1.5.0" gives 1.5 and disables it, and "11.0.2" gives "11." which parses as
      // 11.0.
      double jvmVersion = Double.parseDouble(version.substring(0, Math.min(3, version.length())));
      if (jvmVersion > 1.5) {
        checkInterfaces();

        Thread intCheck = new Thread(new MaintenanceTask());
        intCheck.setDaemon(true);
        intCheck.start();
        if (debugEnabled) LOG.showInfo("MC maintenance thread started!");

        Thread sender = new Thread(new MessageSender());
        sender.setDaemon(true);
        sender.start();
        if (debugEnabled) LOG.showInfo("MC message sender thread started!");
      } else {
        if (debugEnabled) LOG.showInfo("Java version 1.5, mcast disabled.");
      }
    } catch (NumberFormatException e) {
      if (debugEnabled) LOG.showInfo("Unable to determine JVM version, mcast disabled.");
    }

  }

  public void stop() {
    running = false;
    for (MulticastSocket ms : sockets) {
      ms.close();
    }
    sockets.clear();
  }

  /**
   * Throttled to one request per 60 seconds. With lastReloadTime 0 the first call passes, a call
   * 30 s later is ignored, and a call after 60 s passes. notifyAll wakes the waiting
   * MessageSender.
   */
  public synchronized void triggerReload() {
    if (System.currentTimeMillis() - 60 * 1000 > lastReloadTime) {
      if (debugEnabled) LOG.showInfo("MC reload event triggered...");
      synchronized (reloadLock) {
        reloadRequested = true;
        reloadLock.notifyAll();
      }
      lastReloadTime = System.currentTimeMillis();
    }
  }

  /**
   * Any failure, including BufferUnderflowException from a malformed packet, is caught here so the
   * reader loop keeps receiving.
   */
  private void handlePacket(DatagramPacket p) {
    try {
      NetworkMessage msg = parseMessage(p);
      if (msg != null) {
        if (!isOwnMessage(msg)) {
          printBanner();
          listener.onChange();
        }
      }
    } catch (Throwable t) {
      if (debugEnabled) LOG.showInfo("Processing message failed:", t);
    }
  }

  private NetworkMessage parseMessage(DatagramPacket p) {
    if (debugEnabled) LOG.showInfo("Received message on " + p.getAddress().getHostAddress() + ", processing...");
    // getData returns the whole 1000-byte receive buffer; the length prefix inside the frame
    // decides how much is read, so trailing bytes are ignored.
    ChecksumFrame frame = new ChecksumFrame(p.getData());
    long ourChecksum = crc32(frame.payload);
    if (frame.checksum != ourChecksum) {
      if (debugEnabled) LOG.showInfo("Message checksum did not match, discarding!");
      return null;
    }
    if (debugEnabled) LOG.showInfo("Message checksum OK!");
    return frame.toMessage();
  }

  /**
   * Returns true, meaning the message is ignored, when the uid differs, when the guid is ours, or
   * when the MAC belongs to this machine. It returns false only for the same uid sent from a
   * different guid and a foreign MAC.
   */
  private boolean isOwnMessage(NetworkMessage msg) {
    if (debugEnabled) LOG.showInfo("Message UID: '" + msg.uid + "', GUID: '" + new String(msg.guid, FilePreferencesStore.charset) + "' from: " + formatMac(msg.mac));
    if (msg.uid.equals(license.getUid())) {
      // same UID, using same license
      // should be ok if it's either:
      // same guid, so one of our callbacks
      // same mac, so probably a diff forked process
      if (Arrays.equals(msg.guid, guid)) {
        if (debugEnabled) LOG.showInfo("Message had same UID, but GUID was ours.");
        return true;
      }
      if (isOwnMac(msg.mac)) {
        return true;
      }

      if (debugEnabled) LOG.showInfo("Message has same UID and GUID but was not ours, disabling reloading!");
      return false;
    } else {
      if (debugEnabled) LOG.showInfo("Message was not ours, but had different UID.");
      return true;
    }
  }

  /**
   * Logs five fixed lines through the console logger, independent of debugEnabled.
   */
  private void printBanner() {
    LOG.showInfo(Strings.toString(Base64.decodeBase64("ISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEh")));
    LOG.showInfo(Strings.toString(Base64.decodeBase64("ISEgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICEh")));
    LOG.showInfo(Strings.toString(Base64.decodeBase64("ISEgVGhpcyBsaWNlbnNlIGlzIGJlaW5nIHVzZWQgZWxzZXdoZXJlLCBYUmViZWwgaGFzIGJlZW4gZGlzYWJsZWQhICEh")));
    LOG.showInfo(Strings.toString(Base64.decodeBase64("ISEgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICEh")));
    LOG.showInfo(Strings.toString(Base64.decodeBase64("ISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEh")));
  }

  /**
   * Checks if the MAC address in a multicast message is a MAC address of
   * the current machine.
   * Cycles through all interfaces and checks if their mac matches the one
   * present in the multicast message payload.
   */
  private boolean isOwnMac(byte[] mac) {
    // Only eligible interfaces are compared, and a SocketException while reading an interface's
    // address is treated as a match, so the message is ignored.
    for (NetworkInterface nif : getEligibleInterfaces()) {
      try {
        if (!Arrays.equals(nif.getHardwareAddress(), mac)) {
          continue;
        }
        if (debugEnabled) LOG.showInfo("Message had same UID and different GUID, but MAC was ours.");
        return true;
      } catch (SocketException ex) {
        return true;
      }
    }
    return false;
  }

  /**
   * One reader per joined socket. receive blocks until a packet arrives or the socket is closed,
   * and an IOException closes and removes the socket, which ends the loop.
   */
  private final class SocketReader implements Runnable {

    private MulticastSocket socket;

    private SocketReader(MulticastSocket socket) {
      this.socket = socket;
    }

    @Override
    public void run() {
      while (!socket.isClosed()) {
        // A fresh 1000-byte buffer is used for each packet. A longer datagram is truncated, which
        // then fails the checksum or the length checks.
        DatagramPacket packet = new DatagramPacket(new byte[1000], 1000);
        try {
          socket.receive(packet);
          if (running) {
            handlePacket(packet);
          } else {
            return;
          }
        } catch (IOException ex) {
          if (debugEnabled) LOG.showInfo("Got exception, closing socket ", ex);
          socket.close();
          sockets.remove(socket);
        }
      }
    }
  }

  /**
   * Payload layout: three fields, each a 4-byte big-endian length followed by its bytes, in the
   * order MAC, UTF-8 uid, guid. A 6-byte MAC, uid "abc" and a 16-byte guid give 4+6+4+3+4+16 = 37
   * bytes.
   */
  private static class NetworkMessage {

    final byte[] mac;
    final String uid;
    final byte[] guid;

    NetworkMessage(byte[] data) {
      final ByteBuffer bb = ByteBuffer.wrap(data);
      mac = readSizedBytes(bb);
      byte[] src = readSizedBytes(bb);
      uid = new String(src, Charsets.UTF_8);
      guid = readSizedBytes(bb);
    }

    NetworkMessage(byte[] mac, String uid, byte[] guid) {
      this.mac = mac;
      this.uid = uid;
      this.guid = guid;
    }

    /**
     * The 4-byte buffer is cleared after each field so the next putInt starts at position 0 and
     * overwrites the previous length.
     */
    private byte[] toBytes() {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ByteBuffer bbInt = ByteBuffer.allocate(4);
      try {
        bbInt.putInt(mac.length);
        baos.write(bbInt.array());
        baos.write(mac);
        bbInt.clear();

        // UnsupportedEncodingException is an IOException, so it ends up wrapped in the
        // IllegalStateException below.
        byte[] srcBytes = uid.getBytes("UTF-8");
        bbInt.putInt(srcBytes.length);
        baos.write(bbInt.array());
        baos.write(srcBytes);
        bbInt.clear();

        bbInt.putInt(guid.length);
        baos.write(bbInt.array());
        baos.write(guid);
      } catch (IOException ex) {
        throw new IllegalStateException(ex);
      }
      return baos.toByteArray();
    }

    private ChecksumFrame toChecksumFrame() {
      byte[] payload = toBytes();
      return new ChecksumFrame(crc32(payload), payload);
    }

  }

  /**
   * Wire frame: an 8-byte CRC32 of the payload, a 4-byte payload length, then the payload, so a
   * 37-byte payload makes a 49-byte datagram.
   */
  private static class ChecksumFrame {

    final long checksum;
    final byte[] payload;

    ChecksumFrame(byte[] data) {
      final ByteBuffer bb = ByteBuffer.wrap(data);
      checksum = bb.getLong();
      payload = readSizedBytes(bb);
    }

    ChecksumFrame(long checksum, byte[] payload) {
      this.checksum = checksum;
      this.payload = payload;
    }

    private byte[] toBytes() {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ByteBuffer bbInt = ByteBuffer.allocate(4);
      ByteBuffer bbLong = ByteBuffer.allocate(8);
      bbLong.putLong(checksum);
      baos.reset();
      try {
        baos.write(bbLong.array());
        bbInt.clear();
        bbInt.putInt(payload.length);
        baos.write(bbInt.array());
        baos.write(payload);
      } catch (IOException ex) {
        throw new XRebelFatalException(ex);
      }
      return baos.toByteArray();
    }

    private NetworkMessage toMessage() {
      return new NetworkMessage(payload);
    }

  }

  /**
   * Sends the hardware address of the socket's own interface, which receivers compare against
   * their interfaces. The target port is the same port the sockets are bound to.
   */
  private void sendMessage(MulticastSocket socket, String uid) throws IOException {
    NetworkInterface nif = getInterface(socket);
    NetworkMessage msg = new NetworkMessage(nif.getHardwareAddress(), uid, guid);
    byte[] bytes = msg.toChecksumFrame().toBytes();
    DatagramPacket packet = new DatagramPacket(bytes, bytes.length, multicastGroup, 32311);
    if (debugEnabled) LOG.showInfo("Sending message '" + uid + "' from: " + formatMac(msg.mac));
    socket.send(packet);
  }

  /**
   * Runs at construction and then every minute. It joins the group on newly eligible interfaces,
   * then closes and drops sockets whose interface is no longer eligible or cannot be read.
   */
  private void checkInterfaces() {
    if (debugEnabled) LOG.showInfo("Checking interfaces...");
    if (!running) {
      return;
    }
    Collection<NetworkInterface> interfaces = getEligibleInterfaces();
    for (NetworkInterface nif : interfaces) {
      if (!isJoined(nif)) {
        joinGroup(nif, multicastGroup);
      }
    }
    synchronized (sockets) {
      Iterator<MulticastSocket> iter = sockets.iterator();
      while (iter.hasNext()) {
        MulticastSocket socket = iter.next();
        try {
          if (!interfaces.contains(getInterface(socket))) {
            if (debugEnabled) LOG.showInfo("Interface '" + getInterface(socket).getDisplayName() + "' no longer eligible, removing.");
            socket.close();
            iter.remove();
          }
        } catch (SocketException ex) {
          if (debugEnabled) LOG.showInfo("Removing socket...", ex);
          socket.close();
          iter.remove();
        }
      }
    }
  }

  /**
   * Binds to port 32311 with TTL 32 on the given interface. A failure is only logged, so the
   * interface is tried again on the next maintenance pass.
   */
  private void joinGroup(NetworkInterface nif, InetAddress gr) {
    try {
      MulticastSocket socket = new MulticastSocket(32311);
      socket.setTimeToLive(32);
      socket.setNetworkInterface(nif);
      socket.joinGroup(gr);
      sockets.add(socket);
      if (debugEnabled) LOG.showInfo("Joined group on " + nif.getDisplayName() + " (" + formatMac(nif.getHardwareAddress()) + ")");

      Thread mcWatch = new Thread(new SocketReader(socket));
      mcWatch.setDaemon(true);
      mcWatch.start();
    } catch (IOException ex) {
      if (debugEnabled) LOG.showInfo("Failed to join group on " + nif.getDisplayName(), ex);
    }
  }

  /**
   * Sockets whose interface cannot be read are dropped from the set while scanning.
   */
  private boolean isJoined(NetworkInterface nif) {
    synchronized (sockets) {
      for (Iterator<MulticastSocket> iter = sockets.iterator(); iter.hasNext();) {
        MulticastSocket socket = iter.next();
        try {
          NetworkInterface sInterface = getInterface(socket);
          if (sInterface.equals(nif)) {
            return true;
          }
        } catch (SocketException ex) {
          iter.remove();
        }
      }
      return false;
    }
  }

  /**
   * Eligible means up, not loopback, not virtual, multicast-capable, and with a non-empty
   * universally administered MAC. Interfaces that fail while being checked are skipped, and a
   * failure to list them returns what was found so far.
   */
  private Collection<NetworkInterface> getEligibleInterfaces() {
    Collection<NetworkInterface> interfaces = new HashSet();
    try {
      for (Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces(); e.hasMoreElements();) {
        NetworkInterface nif = e.nextElement();
        try {
          if (nif.isLoopback()
              || !nif.isUp()
              || nif.isVirtual()
              || !nif.supportsMulticast()) {
            continue;
          }
          byte[] mac = nif.getHardwareAddress();
          if (mac == null
              || mac.length <= 0
              || !isUniversal(mac)) {
            continue;
          }

          if (debugEnabled) LOG.showInfo("Found eligible interface: " + nif.getDisplayName() + " (" + formatMac(mac) + ")");

          interfaces.add(nif);
        } catch (SocketException ex) {
          // NIF may have disappeared, skip to next one
          continue;
        }
      }
    } catch (SocketException | Error e) {
      // interfaces could not be listed, return what was found
    }

    return interfaces;
  }

  /**
   * A Universal address is an address that has been assigned by the IEEE.
   * The second-least-significant bit of the most-significant byte of the
   * address is the universal bit. When this bit is cleared (0), this is a
   * universal address.
   */
  private static boolean isUniversal(byte[] mac) {
    // Example: a first byte of 0x02 gives 2 & 2 = 2, a locally administered address that is
    // rejected; 0x00 gives 0 and is accepted.
    return (mac[0] & 2) == 0;
  }

  /**
   * Wakes every 60 seconds, or earlier when interrupted, and rescans interfaces until running
   * becomes false.
   */
  private class MaintenanceTask implements Runnable {

    @Override
    public void run() {
      while (true) { // will get stopped
        try {
          Thread.sleep(1000 * 60);
        } catch (InterruptedException ex) {
          // Ignore it
        }
        if (running) {
          checkInterfaces();
        } else {
          return;
        }
      }
    }
  }

  /**
   * Clears the request flag and waits under reloadLock, looping so that a wakeup without a request
   * goes back to waiting. running is checked only after a triggerReload wakes it.
   */
  private class MessageSender implements Runnable {

    @Override
    public void run() {
      while (true) { // will get stopped
        synchronized (reloadLock) {
          reloadRequested = false;
          while (!reloadRequested) {
            try {
              reloadLock.wait();
            } catch (InterruptedException ex) {
              // Ignore it
            }
          }
        }
        if (running) {
          final String uid = license.getUid();
          synchronized (sockets) {
            for (Iterator<MulticastSocket> iter = sockets.iterator(); iter.hasNext();) {
              MulticastSocket socket = iter.next();
              try {
                sendMessage(socket, uid);
              } catch (IOException ex) { // socket.send
                if (debugEnabled) LOG.showInfo("Got exception while sending, discarding socket", ex);
                socket.close();
                iter.remove();
              }
            }
          }
        } else {
          return;
        }
      }
    }
  }

  /**
   * Example: bytes 0x00, 0x1A, 0xFF format as "00:1A:FF".
   */
  private static String formatMac(byte[] mac) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < mac.length; i++) {
      sb.append(String.format("%02X", mac[i]));
      if (i < mac.length - 1) {
        sb.append(":");
      }
    }
    return sb.toString();
  }

  /**
   * Rejects a negative length or one larger than the remaining bytes before allocating. A length
   * of 10 with only 6 bytes left throws BufferUnderflowException.
   */
  private static byte[] readSizedBytes(ByteBuffer bb) {
    int length = bb.getInt();
    if (length < 0 || length > bb.remaining()) {
      throw new BufferUnderflowException();
    }
    byte[] bytes = new byte[length];
    bb.get(bytes);
    return bytes;
  }

  /**
   * CRC32 yields an unsigned 32-bit value in a long, comparable directly with the 8-byte checksum
   * read from the frame.
   */
  private static long crc32(byte[] msg) {
    CRC32 crc = new CRC32();
    crc.update(msg);
    return crc.getValue();
  }

  /**
   * Converts an Error from getNetworkInterface into a SocketException so callers' SocketException
   * handlers drop the socket.
   */
  private static NetworkInterface getInterface(MulticastSocket ms) throws SocketException {
    try {
      return ms.getNetworkInterface();
    } catch (Error t) {
      throw new SocketException("failed to get multicast network interface");
    }
  }
}
