/*
 * Watches the local network over IP multicast for another host using the same license UID, and on
 * finding one prints a banner and calls the LeaseCallback. The constructor tries to join the group
 * on each eligible interface, giving each joined socket its own receiver thread. It then starts a
 * maintenance thread that rejoins or drops interfaces every minute and a sender thread that
 * broadcasts only when woken by triggerReload. Each message carries the sender's MAC, license UID
 * and GUID inside a CRC32-checked frame. The sockets set is shared by all threads, and close
 * clears running to end their loops.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.common.base.Charsets;
import com.talnolio.xrebel.bundled.org.apache.commons.codec.binary.Base64;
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
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.zip.CRC32;

public final class MulticastLicenseMonitor {

  private static final ConsoleLogger log = ConsoleLoggerImpl.getInstance();
  /**
   * Gates only diagnostic output; the disabled banner is printed regardless.
   */
  private static boolean debug = false;

  private static final String ADDRESS = "239.194.049.099";
  private static final int PORT = 32311;
  /**
   * Hop limit for sent packets, letting them cross up to 32 routers.
   */
  private static final int MAX_TTL = 32;

  /**
   * One socket per joined interface; single calls are synchronized, but loops over it hold its
   * monitor, as Sender, refreshInterfaces and isJoined do.
   */
  private final Collection<MulticastSocket> sockets = Collections.synchronizedSet(new HashSet<MulticastSocket>());
  private final InetAddress group;

  /**
   * Epoch milliseconds of the last accepted trigger; the initial 0 lets the first call through.
   */
  private volatile long lastReloadTime = 0;
  private final Object reloadLock = new Object();
  /**
   * Guarded by reloadLock; Sender clears it before waiting, so a trigger arriving while Sender is
   * still sending is lost.
   */
  private volatile boolean reloadPending = false;
  private volatile boolean running = true;

  private final License license;
  private final LeaseCallback reloader;
  private final byte[] guid;

  public MulticastLicenseMonitor(byte [] guid, License license, LeaseCallback reloader) {
    InetAddress adress = null;
    try {
      adress = InetAddress.getByName(ADDRESS);
    } catch (UnknownHostException e) {
      // ignore
    }
    // If the lookup fails, group is null and is passed as is to joinGroup and sendMessage.
    group = adress;
    
    this.guid = guid;
    this.license = license;
    this.reloader = reloader;
    
    // Interfaces are joined before the threads start, so the first send already has sockets.
    refreshInterfaces();

    Thread maintenanceThread = new Thread(new MaintenanceTask());
    maintenanceThread.setDaemon(true);
    maintenanceThread.start();
    
    if (debug) log.showInfo("MC maintenance thread started!");

    Thread senderThread = new Thread(new Sender());
    senderThread.setDaemon(true);
    senderThread.start();
    
    if (debug) log.showInfo("MC message sender thread started!");
  }

  /**
   * Closing a socket makes its Receiver's blocked receive throw, and that loop then exits because
   * the socket is closed.
   */
  public void close() {
    running  = false;
    for (MulticastSocket socket : sockets) {
      socket.close();
    }
    sockets.clear();
  }

  /** Trigger a throttled reload. */
  public synchronized void triggerReload() {
    // Accepts at most one call per 60 seconds: with lastReloadTime at 100000, a call at 160000 is
    // ignored and one at 160001 wakes Sender.
    if (System.currentTimeMillis() - 60000L > lastReloadTime) {
      if (debug) log.showInfo("MC reload event triggered...");
      synchronized (reloadLock) {
        reloadPending = true;
        reloadLock.notifyAll();
      }
      
      lastReloadTime = System.currentTimeMillis();
    }
  }

  private class Sender implements Runnable {

    @Override
    public void run() {
      while (true) {
        synchronized (reloadLock) {
          reloadPending = false;
          // Spurious wakeups and interrupts are ignored, so only triggerReload ends the wait.
          while (!reloadPending) {
            try {
              reloadLock.wait();
            } catch (InterruptedException e) {
            }
          }
        }
        
        if (!running) {
          break;
        }

        // Read once per round, so every socket sends the same UID.
        String uid = license.getUid();
        synchronized (sockets) {
          for (Iterator<MulticastSocket> it = sockets.iterator(); it.hasNext();) {
            MulticastSocket socket = it.next();
            try {
              sendMessage(socket, uid);
            } catch (IOException e) {
              if (debug) log.showInfo("Got exception while sending, discarding socket", e);
              socket.close();
              it.remove();
            } catch (IllegalStateException e) {
              if (debug) log.showInfo("Got exception while sending, discarding socket", e);
              socket.close();
              it.remove();
            }
          }
        }
      }
    }
  }

  private final class Receiver implements Runnable {

    private MulticastSocket socket;

    private Receiver(MulticastSocket socket) {
      this.socket = socket;
    }

    @Override
    public void run() {
      while (!socket.isClosed()) {
        // A fresh 1000-byte buffer per packet; longer datagrams are truncated by the socket.
        DatagramPacket packet = new DatagramPacket(new byte[1000], 1000);
        try {
          socket.receive(packet);
          // A packet arriving after close is dropped unprocessed.
          if (!running) {
            break;
          }

          handlePacket(packet);
        } catch (IOException e) {
          if (debug) log.showInfo("Got exception, closing socket ", e);
          socket.close();
          sockets.remove(socket);
        }
      }
    }
  }

  private void handlePacket(DatagramPacket packet) {
    try {
      Message msg = parseMessage(packet);
      // Any parse failure, such as a length prefix beyond the packet end, is swallowed below, so a
      // malformed packet never stops the receiver.
      if (msg != null && !isOwnMessage(msg)) {
        showDisabledBanner();
        reloader.onReload();
      }
    } catch (Throwable t) {
      if (debug) log.showInfo("Processing message failed:", t);
    }
  }

  /** Parses and logs if the checksum does not match. Returns null in this case. */
  private Message parseMessage(DatagramPacket packet) {
    if (debug) log.showInfo("Received message on " +  packet.getAddress().getHostAddress() + ", processing...");
    ChecksummedFrame frame = new ChecksummedFrame(packet.getData());
    // The checksum covers only the body, not the length prefix in front of it.
    if (frame.checksum != crc32(frame.body)) {
      if (debug) log.showInfo("Message checksum did not match, discarding!");
      return null;
    }

    if (debug) log.showInfo("Message checksum OK!");
    return frame.toMessage();
  }

  /**
   * Returns true, meaning ignore, unless the UID equals ours while both GUID and sender MAC
   * differ. Example: same UID, other GUID, a MAC of one of our eligible interfaces gives true;
   * same UID, other GUID, an unknown MAC gives false and disables.
   */
  private boolean isOwnMessage(Message msg) {
    if (debug) log.showInfo("Message UID: '" + msg.uid + "', GUID: '" + new String(msg.guid, PreferenceStore.CHARSET)  + "' from: " +  formatMac(msg.mac));
    
    if (msg.uid.equals(license.getUid())) {
      if (Arrays.equals(msg.guid, guid)) {
        if (debug) log.showInfo("Message had same UID, but GUID was ours.");
        return true;
      }
      if (isOwnMac(msg.mac)) {
        return true;
      }
      
      if (debug) log.showInfo("Message has same UID and GUID but was not ours, disabling reloading!");
      return false;
    } else {
      if (debug) log.showInfo("Message was not ours, but had different UID.");
      return true;
    }
  }

  /**
   * Fixed lines printed through log.showInfo outside the debug flag.
   */
  private void showDisabledBanner() {
    log.showInfo(LicenseTextUtil.toText(Base64.decodeBase64("ISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEh")));
    log.showInfo(LicenseTextUtil.toText(Base64.decodeBase64("ISEgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICEh")));
    log.showInfo(LicenseTextUtil.toText(Base64.decodeBase64("ISEgVGhpcyBsaWNlbnNlIGlzIGJlaW5nIHVzZWQgZWxzZXdoZXJlLCBYUmViZWwgaGFzIGJlZW4gZGlzYWJsZWQhICEh")));
    log.showInfo(LicenseTextUtil.toText(Base64.decodeBase64("ISEgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICEh")));
    log.showInfo(LicenseTextUtil.toText(Base64.decodeBase64("ISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEh")));
  }

  /**
   * Compares against interfaces eligible right now; one that fails to report its address counts as
   * ours, so the message is ignored.
   */
  private boolean isOwnMac(byte[] mac) {
    for (NetworkInterface ni : findEligibleInterfaces()) {
      try {
        if (Arrays.equals(ni.getHardwareAddress(), mac)) {
          if (debug) log.showInfo("Message had same UID and different GUID, but MAC was ours.");
          return true;
        }
      } catch (SocketException e) {
        return true;
      }
    }
    return false;
  }

  /**
   * Wire frame: 8-byte checksum, 4-byte body length, then the body, big-endian as ByteBuffer
   * defaults; a 20-byte body serializes to 32 bytes.
   */
  private static class ChecksummedFrame {

    final long checksum;
    final byte[] body;

    ChecksummedFrame(byte[] packet) {
      // Bytes after the body in the 1000-byte buffer are ignored; a length past the remaining
      // bytes throws.
      ByteBuffer buffer = ByteBuffer.wrap(packet);
      checksum = buffer.getLong();
      body = new byte[buffer.getInt()];
      buffer.get(body);
    }

    ChecksummedFrame(long checksum, byte[] body) {
      this.checksum = checksum;
      this.body = body;
    }

    private byte[] serialize() {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ByteBuffer intBuf = ByteBuffer.allocate(4);
      ByteBuffer longBuf = ByteBuffer.allocate(8);
      longBuf.putLong(checksum);

      baos.reset();

      try {
        baos.write(longBuf.array());

        intBuf.clear();
        intBuf.putInt(body.length);
        baos.write(intBuf.array());

        baos.write(body);
      } catch (IOException ioe) {
        throw new XRebelFatalException(ioe);
      }

      return baos.toByteArray();
    }

    private Message toMessage() {
      return new Message(body);
    }
  }

  /**
   * Body layout: MAC, UTF-8 UID and GUID, each preceded by a 4-byte length; a 6-byte MAC, 3-byte
   * UID and 16-byte GUID give 12 + 25 = 37 bytes.
   */
  private static class Message {

    final byte[] mac;
    final String uid;
    final byte[] guid;
    
    Message(byte[] body) {
      ByteBuffer buffer = ByteBuffer.wrap(body);
      mac = new byte[buffer.getInt()];
      buffer.get(mac);
      byte[] data = new byte[buffer.getInt()];
      buffer.get(data);
      uid = new String(data, Charsets.UTF_8);
      guid = new byte[buffer.getInt()];
      buffer.get(guid);
    }

    Message(byte[] mac, String uid, byte [] guid) {
      this.mac = mac;
      this.uid = uid;
      this.guid = guid;
    }

    private byte[] serialize() {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      ByteBuffer intBuf = ByteBuffer.allocate(4);
      try {
        intBuf.putInt(mac.length);
        baos.write(intBuf.array());
        baos.write(mac);
        
        intBuf.clear();
        byte[] data = uid.getBytes("UTF-8");
        intBuf.putInt(data.length);
        baos.write(intBuf.array());
        baos.write(data);

        intBuf.clear();
        intBuf.putInt(guid.length);
        baos.write(intBuf.array());
        baos.write(guid);
      } catch (IOException ioe) {
        // Checked failures, such as an unsupported encoding from getBytes, surface unchecked;
        // Sender catches them as IllegalStateException.
        throw new IllegalStateException(ioe);
      }

      return baos.toByteArray();
    }
    
    private ChecksummedFrame toFrame() {
      byte[] body = serialize();
      return new ChecksummedFrame(crc32(body), body);
    }
  }

  private void sendMessage(MulticastSocket socket, String uid) throws IOException {
    // The MAC of the socket's own interface, which receivers compare with theirs in isOwnMac.
    byte[] mac = getInterface(socket).getHardwareAddress();
    if (mac == null) {
      throw new IllegalStateException("Null mac address");
    }
    Message msg = new Message(mac, uid, guid);
    byte[] data = msg.toFrame().serialize();
    // Addressed to the group on the same port every socket listens on, so peers' Receivers get it.
    DatagramPacket packet = new DatagramPacket(data, data.length, group, PORT);
    
    if (debug) log.showInfo("Sending message '" + uid + "' from: " + formatMac(msg.mac));
    
    socket.send(packet);
  }

  /**
  Check for new/removed interfaces and (un)join groups on them if necessary.
  */
  private void refreshInterfaces() {
    if (debug) log.showInfo("Checking interfaces...");
    if (!running) {
      return;
    }

    // Computed once, so both passes below use the same snapshot of interfaces.
    Collection<NetworkInterface> eligible = findEligibleInterfaces();
    for (NetworkInterface ni : eligible) {
      if (!isJoined(ni)) {
        joinGroup(ni, group);
      }
    }

    synchronized (sockets) {
      for (Iterator<MulticastSocket> it = sockets.iterator(); it.hasNext();) {
        MulticastSocket socket = it.next();
        try {
          // Sockets whose interface is no longer eligible, or cannot be queried, are closed and
          // removed.
          if (!eligible.contains(getInterface(socket))) {
            if (debug) log.showInfo("Interface '" + getInterface(socket).getDisplayName() + "' no longer eligible, removing.");
            socket.close();
            it.remove();
          }
        } catch (SocketException e) {
          if (debug) log.showInfo("Removing socket...", e);
          socket.close();
          it.remove();
        }
      }
    }
  }

  private void joinGroup(NetworkInterface ni, InetAddress group) {
    try {
      // Every socket binds the same PORT; the outgoing interface is set before joining.
      MulticastSocket socket = new MulticastSocket(PORT);
      socket.setTimeToLive(MAX_TTL);
      socket.setNetworkInterface(ni);
      socket.joinGroup(group);
      // Added only after joining succeeds, so a failed interface stays unjoined and the next
      // refresh retries it.
      sockets.add(socket);
      
      if (debug) log.showInfo("Joined group on " + ni.getDisplayName() + " (" + formatMac(ni.getHardwareAddress()) + ")");
      Thread receiverThread = new Thread(new Receiver(socket));
      receiverThread.setDaemon(true);
      receiverThread.start();
    } catch (IOException e) {
      if (debug) log.showInfo("Failed to join group on " + ni.getDisplayName(), e);
    }
  }

  private boolean isJoined(NetworkInterface ni) {
    synchronized (sockets) {
      for (Iterator<MulticastSocket> it = sockets.iterator(); it.hasNext();) {
        try {
          if (ni.equals(getInterface(it.next()))) {
            return true;
          }
        } catch (SocketException e) {
          // A socket whose interface cannot be read is dropped from the set here.
          it.remove();
        }
      }
    }
    return false;
  }

  private Collection<NetworkInterface> findEligibleInterfaces() {
    Collection<NetworkInterface> result = new HashSet<NetworkInterface>();
    try {
      for (Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces(); e.hasMoreElements();) {
        NetworkInterface ni = e.nextElement();
        try {
          // Eligible means non-loopback, up, non-virtual, multicast-capable, with a non-empty
          // globally administered MAC.
          if (!ni.isLoopback() && ni.isUp() && !ni.isVirtual() && ni.supportsMulticast()) {
            byte[] mac = ni.getHardwareAddress();
            if (mac != null && mac.length > 0) {
              if (isGloballyAdministered(mac)) {
                if (debug) log.showInfo("Found eligible interface: " + ni.getDisplayName() + " (" + formatMac(mac) + ")");
                result.add(ni);
              }
            }
          }
        } catch (SocketException se) {
        }
      }
    } catch (SocketException se) {
    } catch (Error e) {
    }
    return result;
  }

  // is globally administered, not locally
  private static boolean isGloballyAdministered(byte[] mac) {
    // Bit 0x02 of the first byte is the IEEE locally administered flag; first byte 0x00 passes,
    // 0x02 fails.
    return (mac[0] & 0x02) == 0x00;
  }

  private static String formatMac(byte[] mac) {
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < mac.length; i++) {
      // Each byte as two uppercase hex digits joined by colons, e.g. {0x0A, 0xFF} gives "0A:FF".
      sb.append(String.format("%02X", mac[i]));
      if (i < mac.length - 1) {
        sb.append(":");
      }
    }
    return sb.toString();
  }

  private class MaintenanceTask implements Runnable {

    @Override
    public void run() {
      while (true) {
        try {
          // Interrupts are ignored; running is checked only after each sleep.
          Thread.sleep(60000L); // 1min
        } catch (InterruptedException e) {
        }

        if (!running) {
          break;
        }

        refreshInterfaces();
      }
    }
  }

  private static long crc32(byte[] data) {
    CRC32 crc = new CRC32();
    crc.update(data);
    // Unsigned 32-bit value held in a long, compared directly with the frame's 8-byte checksum.
    return crc.getValue();
  }

  /**
   * Errors from getNetworkInterface become SocketException, so callers' SocketException handling
   * drops the socket.
   */
  private static NetworkInterface getInterface(MulticastSocket ms) throws SocketException {
    try {
      return ms.getNetworkInterface();
    } catch (Error e) {
      throw new SocketException("failed to get multicast network interface");
    }
  }
}
