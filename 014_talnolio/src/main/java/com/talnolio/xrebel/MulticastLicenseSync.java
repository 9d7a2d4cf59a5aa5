/*
 * Detects the same license being used on another machine by exchanging UDP multicast packets. The
 * constructor joins the group on each eligible network interface, with one socket and one receiver
 * thread per interface. It also starts a maintenance thread that re-scans interfaces every minute
 * and a sender thread that waits on reloadLock. requestReload wakes the sender, which sends the
 * current license UID, this instance's GUID and the interface MAC on every socket. Receivers check
 * each packet's CRC32; a packet with our UID from a different GUID and a MAC not found locally
 * makes them log a notice and run the reloader.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.licensing.License;
import com.talnolio.xrebel.logging.sdk.console.ConsoleLogger;
import com.talnolio.xrebel.logging.sdk.console.ConsoleLoggerImpl;
import com.talnolio.xrebel.sdk.XRebelFatalException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.zip.CRC32;

/**
 * Multicast UDP messages between XRebel instances that share a license.
 * When requestReload() is called, a packet with the license UID is sent on all joined network
 * interfaces. A received packet with the same UID from another instance triggers the reloader.
 */
public final class MulticastLicenseSync {

  private static final ConsoleLogger log = ConsoleLoggerImpl.getInstance();
  /**
   * Static switch; while false, every diagnostic log call below is skipped, and the disabled
   * notice is the only output of this class.
   */
  private static boolean debug = false;
  /**
   * Holds one joined socket per eligible interface. Under the Collections.synchronizedSet
   * contract, code that iterates must synchronize on this set, as the code below does; single add
   * and remove calls are locked internally.
   */
  private final Collection<MulticastSocket> sockets = Collections.synchronizedSet(new HashSet<MulticastSocket>());
  private final InetAddress group;

  /**
   * Time of the last accepted requestReload call in milliseconds; the starting value of 0 lets the
   * first call through.
   */
  private volatile long lastReloadTime = 0;
  private final Object reloadLock = new Object();
  /**
   * Set under reloadLock by requestReload and cleared by the sender before it waits; the sender's
   * wait loop checks it, so a spurious wakeup sends nothing.
   */
  private volatile boolean reloadRequested = false;
  /**
   * Cleared by stop; the receivers, the maintenance task, the sender and checkInterfaces check it
   * to wind down.
   */
  private volatile boolean running = true;
  private final License license;
  private final Action reloader;
  /**
   * Identifies this instance; a received packet with our license UID and this exact GUID is
   * treated as our own.
   */
  private final byte[] guid;

  public MulticastLicenseSync(byte[] guid, License license, Action reloader) {

    InetAddress tmp = null;
    try {
      tmp = InetAddress.getByName("239.194.049.099");
    } catch (UnknownHostException e) {
      // the group stays null
    }
    // group is final, so it is assigned once here, and it is null if resolution threw.
    group = tmp;

    this.guid = guid;
    this.license = license;
    this.reloader = reloader;
    // Interfaces are joined before the threads start, so the sender already has sockets on its
    // first request; later interface changes are picked up by the maintenance thread.
    checkInterfaces();

    // Daemon threads, so they do not keep the JVM alive on their own.
    Thread maintenance = new Thread(new MaintenanceTask());
    maintenance.setDaemon(true);
    maintenance.start();
    if (debug) {
      log.showInfo("MC maintenance thread started!");
    }

    Thread sender = new Thread(new MessageSender());
    sender.setDaemon(true);
    sender.start();

    if (debug) {
      log.showInfo("MC message sender thread started!");
    }
  }

  /**
   * running is set first so that receivers woken by their closed sockets exit. The maintenance
   * thread exits on its next minute tick and the sender the next time it is woken.
   */
  public void stop() {
    this.running = false;
    for (MulticastSocket each : sockets) {
      each.close();
    }
    sockets.clear();
  }

  /**
   * Tells the sender thread to start sending out packets. Calls that occur too close (<60s) to the
   * previous one are ignored.
   */
  public synchronized void requestReload() {
    // Throttle example: with the last call accepted at 100000 ms, a call at 150000 gives 90000,
    // which is not above 100000, so it is ignored; a call at 160001 passes. The method is
    // synchronized, so two callers cannot both pass the check.
    if (System.currentTimeMillis() - 60 * 1000 > lastReloadTime) {
      if (debug) {
        log.showInfo("MC reload event triggered...");
      }
      // The flag is set and the notify sent under the same lock the sender waits on, so the wakeup
      // cannot fall between the sender's check and its wait.
      synchronized (reloadLock) {
        reloadRequested = true;
        reloadLock.notifyAll();
      }
      lastReloadTime = System.currentTimeMillis();
    }
  }

  /**
   * Runs on a receiver thread, and a null message means a failed checksum and is dropped.
   * Throwable is caught so that a malformed packet, such as one with a bad length field, cannot
   * end the receive loop.
   */
  private void handlePacket(DatagramPacket received) {
    try {
      LicenseMessage msg = parseMessage(received);
      if (msg != null) {
        if (!isCompatibleMessage(msg)) {
          logDisabledNotice();
          reloader.execute();
        }
      }
    } catch (Throwable ex) {
      if (debug) {
        log.showInfo("Processing message failed:", ex);
      }
    }
  }

  private LicenseMessage parseMessage(DatagramPacket received) {
    if (debug) {
      log.showInfo("Received message on " + received.getAddress().getHostAddress() + ", processing...");
    }

    // getData returns the whole 1000-byte receive buffer; the length prefix decides how much
    // payload is read, so trailing unused bytes are ignored.
    RawMessage raw = new RawMessage(received.getData());
    // The CRC32 covers the payload only; the checksum is held in a long whose value fits in its
    // low 32 bits, as CRC32.getValue returns it.
    if (raw.checksum != crc32(raw.payload)) {
      if (debug) {
        log.showInfo("Message checksum did not match, discarding!");
      }
      return null;
    }
    if (debug) {
      log.showInfo("Message checksum OK!");
    }

    return raw.toMessage();
  }

  /**
   * Returns false only when the UID matches ours but the packet came neither from this GUID nor
   * from a MAC of a local eligible interface; packets for any other UID are accepted.
   */
  private boolean isCompatibleMessage(LicenseMessage msg) {
    // note: GUID may not be ASCII, but we're only using it for debug purposes now
    if (debug) {
      log.showInfo("Message UID: '" + msg.uid + "', GUID: '" + new String(msg.guid, PreferenceStore.CHARSET) + "' from: " + macToString(msg.mac));
    }

    if (msg.uid.equals(license.getUid())) {
      if (Arrays.equals(msg.guid, guid)) {
        if (debug) {
          log.showInfo("Message had same UID, but GUID was ours.");
        }
        return true; // this is a packet from ourself, all is well
      }
      // A packet with the same UID and another GUID is accepted when it was sent from a MAC
      // belonging to this machine.
      if (isOwnMac(msg.mac)) {
        return true;
      }
      if (debug) {
        log.showInfo("Message has same UID and GUID but was not ours, disabling reloading!");
      }
      return false; // UID is same, but the message came from another instance
    }

    if (debug) {
      log.showInfo("Message was not ours, but had different UID.");
    }
    // UID is different: okay.
    return true;
  }

  /**
   * Logs five lines decoded from Base64 through ByteConverter; unlike the other log calls, these
   * appear whether or not debug is set.
   */
  private void logDisabledNotice() {
      log.showInfo(ByteConverter.bytesToString(Base64.getDecoder().decode("ISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEh")));
      log.showInfo(ByteConverter.bytesToString(Base64.getDecoder().decode("ISEgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICEh")));
      log.showInfo(ByteConverter.bytesToString(Base64.getDecoder().decode("ISEgVGhpcyBsaWNlbnNlIGlzIGJlaW5nIHVzZWQgZWxzZXdoZXJlLCBYUmViZWwgaGFzIGJlZW4gZGlzYWJsZWQhICEh")));
      log.showInfo(ByteConverter.bytesToString(Base64.getDecoder().decode("ISEgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICEh")));
      log.showInfo(ByteConverter.bytesToString(Base64.getDecoder().decode("ISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEh")));
  }

  /**
   * Compares only against the interfaces that are currently eligible; an interface whose hardware
   * address cannot be read counts as a match, so the message is accepted.
   */
  private boolean isOwnMac(byte[] mac) {
    for (NetworkInterface each : findEligibleInterfaces()) {
      try {
        if (!Arrays.equals(each.getHardwareAddress(), mac)) {
          continue;
        }
        if (debug) {
          log.showInfo("Message had same UID and different GUID, but MAC was ours.");
        }
        return true;
      } catch (SocketException ex) {
        return true;
      }
    }
    return false;
  }

  /** Container for the message to send, and its checksum. */
  private static class RawMessage {
    /**
     * Wire layout: an 8-byte big-endian checksum, a 4-byte payload length, then the payload. For
     * example, a 37-byte payload gives a 49-byte packet.
     */
    final long checksum;
    final byte[] payload;

    RawMessage(byte[] payload) {
      ByteBuffer buf = ByteBuffer.wrap(payload);

      // Reads the checksum and then the length-prefixed payload; too few bytes make ByteBuffer
      // throw BufferUnderflowException, which handlePacket catches.
      this.checksum = buf.getLong();
      this.payload = readSizedBytes(buf);
    }

    RawMessage(long checksum, byte[] payload) {
      this.checksum = checksum;
      this.payload = payload;
    }

    private byte[] toBytes() {
      ByteArrayOutputStream sendMessage = new ByteArrayOutputStream();
      ByteBuffer bb = ByteBuffer.allocate(4);
      ByteBuffer checksumBytes = ByteBuffer.allocate(8);
      checksumBytes.putLong(checksum);
      sendMessage.reset();
      try {
        sendMessage.write(checksumBytes.array());
        bb.clear();
        bb.putInt(payload.length);
        sendMessage.write(bb.array());
        sendMessage.write(payload);
      } catch (IOException e) {
        throw new XRebelFatalException(e);
      }
      return sendMessage.toByteArray();
    }

    private LicenseMessage toMessage() {
      return new LicenseMessage(payload);
    }
  }

  /**
   * Payload fields, each stored as a 4-byte big-endian length followed by its bytes: the MAC, the
   * UTF-8 UID and the GUID. A 6-byte MAC, UID "abc" and a 16-byte GUID give 4+6+4+3+4+16 = 37
   * bytes.
   */
  private static class LicenseMessage {
    final byte[] mac;
    final String uid;
    final byte[] guid;

    LicenseMessage(byte[] message) {
      ByteBuffer buffer = ByteBuffer.wrap(message);

      // Fields are read in the same order toBytes writes them, and readSizedBytes rejects any
      // length larger than the bytes that remain.
      this.mac = readSizedBytes(buffer);

      byte[] uidBytes = readSizedBytes(buffer);
      this.uid = new String(uidBytes, StandardCharsets.UTF_8);

      this.guid = readSizedBytes(buffer);
    }

    LicenseMessage(byte[] mac, String uid, byte[] guid) {
      this.mac = mac;
      this.uid = uid;
      this.guid = guid;
    }

    /** Serializes the MAC, UID and GUID, each prefixed by its length. */
    private byte[] toBytes() {
      ByteArrayOutputStream sendMessage = new ByteArrayOutputStream();
      ByteBuffer bb = ByteBuffer.allocate(4);
      try {
        // mac first
        bb.putInt(mac.length);
        sendMessage.write(bb.array());
        sendMessage.write(mac);
        // uid second
        bb.clear();
        byte[] uidBytes = uid.getBytes("UTF-8");
        bb.putInt(uidBytes.length);
        sendMessage.write(bb.array());
        sendMessage.write(uidBytes);
        // guid third
        bb.clear();
        bb.putInt(guid.length);
        sendMessage.write(bb.array());
        sendMessage.write(guid);
      } catch (IOException e) {
        throw new IllegalStateException(e); // shouldn't happen
      }
      return sendMessage.toByteArray();
    }

    private RawMessage toRawMessage() {
      byte[] messageBytes = toBytes();
      // The checksum is computed over exactly the bytes that follow the header, matching the
      // receiver's check in parseMessage.
      return new RawMessage(crc32(messageBytes), messageBytes);
    }
  }

  private void sendMessage(MulticastSocket sender, String message) throws IOException {
    // Each packet carries the MAC of the socket's own interface; a null MAC or an unreadable
    // interface makes the sender discard this socket.
    byte[] mac = getInterface(sender).getHardwareAddress();
    if (mac == null) {
      throw new IllegalStateException("Null mac address");
    }

    LicenseMessage licenseMessage = new LicenseMessage(mac, message, guid);

    byte[] sendMessage = licenseMessage.toRawMessage().toBytes();
    // Sent to the group on the same port that every socket binds, so other instances' receivers
    // get it.
    DatagramPacket packet = new DatagramPacket(sendMessage, sendMessage.length, group, 32311);

    if (debug) {
      log.showInfo("Sending message '" + message + "' from: " + macToString(licenseMessage.mac));
    }

    // and send.
    sender.send(packet);
  }

  /**
   * Runs from the constructor and then every minute from the maintenance thread. It first joins
   * newly eligible interfaces, then closes and drops sockets whose interface is gone or no longer
   * eligible.
   */
  private void checkInterfaces() {
    if (debug) {
      log.showInfo("Checking interfaces...");
    }
    if (!running) {
      return;
    }

    // One scan result is used for both joining and pruning, so a single pass works on a consistent
    // view of the interfaces.
    Collection<NetworkInterface> eligible = findEligibleInterfaces();
    for (NetworkInterface each : eligible) {
      if (!isJoined(each)) {
        joinGroup(each, group);
      }
    }

    synchronized (sockets) {
      Iterator<MulticastSocket> it = sockets.iterator();
      while (it.hasNext()) {
        MulticastSocket each = it.next();
        // An interface that cannot be read is handled the same way as one that is no longer
        // eligible.
        try {
          if (!eligible.contains(getInterface(each))) {
            if (debug) {
              log.showInfo("Interface '" + getInterface(each).getDisplayName() + "' no longer eligible, removing.");
            }
            each.close();
            it.remove();
          }
        } catch (SocketException se) {
          // getNetworkInterface can throw!
          if (debug) {
            log.showInfo("Removing socket...", se);
          }
          each.close();
          it.remove();
        }
      }
    }
  }

  /**
   * Each interface gets its own socket, bound to the shared port with a TTL of 32, and its own
   * receiver thread. On IOException nothing is added, so the next maintenance pass tries again.
   */
  private void joinGroup(NetworkInterface iface, InetAddress multicastAddress) {
    try {
      MulticastSocket socket = new MulticastSocket(32311);
      socket.setTimeToLive(32);
      socket.setNetworkInterface(iface);
      socket.joinGroup(multicastAddress);
      sockets.add(socket);

      if (debug) {
        log.showInfo("Joined group on " + iface.getDisplayName() + " (" + macToString(iface.getHardwareAddress()) + ")");
      }

      Thread thread = new Thread(new SocketReceiver(socket));
      thread.setDaemon(true);
      thread.start();
    } catch (IOException ex) {
      if (debug) {
        log.showInfo("Failed to join group on " + iface.getDisplayName(), ex);
      }
    }
  }

  /**
   * Sockets whose interface cannot be read are removed from the set during this scan.
   */
  private boolean isJoined(NetworkInterface iface) {
    synchronized (sockets) {
      for (Iterator<MulticastSocket> it = sockets.iterator(); it.hasNext(); ) {
        MulticastSocket each = it.next();
        try {
          if (iface.equals(getInterface(each))) {
            return true;
          }
        } catch (SocketException se) {
          // getNetworkInterface can throw!
          it.remove();
        }
      }
    }
    return false;
  }

  /**
   * Keeps interfaces that are up, support multicast, are neither loopback nor virtual, and have a
   * universally administered MAC. An interface whose checks throw is skipped, and a failed
   * enumeration yields an empty or partial set.
   */
  private Collection<NetworkInterface> findEligibleInterfaces() {
    Collection<NetworkInterface> eligible = new HashSet<NetworkInterface>();
    try {
      for (Enumeration<NetworkInterface> it = NetworkInterface.getNetworkInterfaces(); it.hasMoreElements(); ) {
        NetworkInterface each = it.nextElement();
        try {
          if (each.isLoopback() || !each.isUp() || each.isVirtual() || !each.supportsMulticast()) {
            continue;
          }
          byte[] mac = each.getHardwareAddress();
          if (mac == null || mac.length <= 0 || !isUniversalMac(mac)) {
            continue;
          }
          if (debug) {
            log.showInfo("Found eligible interface: " + each.getDisplayName() + " (" + macToString(mac) + ")");
          }
          eligible.add(each);
        } catch (SocketException se) {
          // If any of the methods fail, then ignore the interface
        }
      }
    } catch (SocketException se) {
      // If enumeration failed, then fine
    } catch (Error ee) {
      // errors from the enumeration are ignored as well
    }
    return eligible;
  }

  /** @return true if MAC address was generated by NIC manufacturer. */
  private static boolean isUniversalMac(byte[] mac) {
    // Bit 0x02 of the first octet is the IEEE locally administered bit. For example, a first byte
    // of 0x00 is universal and kept, while 0x02 or 0x06 is local and skipped.
    return (mac[0] & 0x02) == 0x00;
  }

  private final class SocketReceiver implements Runnable {

    private MulticastSocket socket;

    private SocketReceiver(MulticastSocket socket) {
      this.socket = socket;
    }

    public void run() {
      // A fresh buffer is allocated for each packet. The loop ends when the socket is closed, when
      // running is false after a receive, or after an IOException closes the socket.
      while (!socket.isClosed()) {
        byte[] buffer = new byte[1000];
        DatagramPacket received = new DatagramPacket(buffer, buffer.length);
        try {
          socket.receive(received);
          if (running) {
            handlePacket(received);
          } else {
            break;
          }
        } catch (IOException ex) {
          if (debug) {
            log.showInfo("Got exception, closing socket ", ex);
          }
          // Closing the socket here makes the loop condition end the thread. A socket closed by
          // stop leads here too, because receive then throws.
          socket.close();
          sockets.remove(socket);
        }
      }
    }
  }

  private class MaintenanceTask implements Runnable {

    public void run() {
      while (true) {
        try {
          // Interruptions are ignored, so the loop ends only when running is false.
          Thread.sleep(60 * 1000);
        } catch (InterruptedException ex) {
          // ignored, the loop goes on
        }
        if (!running) {
          return; // we're closing down
        }
        checkInterfaces();
      }
    }
  }

  private class MessageSender implements Runnable {

    public void run() {
      while (true) {
        // The flag is cleared before waiting, so only requests that set it after this point wake
        // the sender.
        synchronized (reloadLock) {
          reloadRequested = false;
          while (!reloadRequested) {
            try {
              reloadLock.wait();
            } catch (InterruptedException ex) {
              // keep waiting for a reload request
            }
          }
        }
        if (!running) {
          return; // closing down
        }

        // The UID is read at send time, so after a license reload the new UID is the one
        // announced.
        String uid = license.getUid();
        // Holding the set's lock while sending stops checkInterfaces and isJoined from changing
        // the set; a failing socket is closed and removed through the iterator.
        synchronized (sockets) {
          for (Iterator<MulticastSocket> it = sockets.iterator(); it.hasNext(); ) {
            MulticastSocket each = it.next();
            try {
              sendMessage(each, uid);
            } catch (IOException ex) {
              if (debug) {
                log.showInfo("Got exception while sending, discarding socket", ex);
              }
              each.close();
              it.remove();
            } catch (IllegalStateException ex) {
              if (debug) {
                log.showInfo("Got exception while sending, discarding socket", ex);
              }
              each.close();
              it.remove();
            }
          }
        }
      }
    }
  }

  /**
   * Example: the bytes {0x00, 0x1A, 0xFF} give "00:1A:FF".
   */
  private static String macToString(byte[] mac) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < mac.length; i++) {
      sb.append(String.format("%02X", mac[i]));
      if (i < mac.length - 1) {
        sb.append(":");
      }
    }
    return sb.toString();
  }

  /** Reads a length-prefixed byte field, checking the length against the remaining data. */
  private static byte[] readSizedBytes(ByteBuffer buf) {
    // Example: a size of 10 with 6 bytes left throws IllegalArgumentException, and a negative size
    // is rejected the same way.
    int size = buf.getInt();
    if (size < 0 || size > buf.remaining()) {
      throw new IllegalArgumentException("Invalid field length: " + size);
    }
    byte[] bytes = new byte[size];
    buf.get(bytes);
    return bytes;
  }

  private static long crc32(byte[] bytes) {
    CRC32 crc = new CRC32();
    crc.update(bytes);
    return crc.getValue();
  }

  /**
   * Wraps an Error from getNetworkInterface in a SocketException, so callers' existing
   * SocketException handling also covers it.
   */
  private static NetworkInterface getInterface(MulticastSocket sender) throws SocketException {
    // errors from getNetworkInterface() are turned into a SocketException
    try {
      return sender.getNetworkInterface();
    } catch (final Error e) {
      throw new SocketException("failed to get multicast network interface");
    }
  }
}
