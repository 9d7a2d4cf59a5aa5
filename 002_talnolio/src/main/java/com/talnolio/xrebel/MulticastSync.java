package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.apache.commons.codec.binary.Base64;
import com.talnolio.xrebel.licensing.License;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.XRebelFatalException;
import com.talnolio.xrebel.sdk.util.Strings;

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

/**
 * Multicasts this JVM's license UID, GUID and MAC on every eligible interface. It reports a
 * conflict when a peer sends the same UID from another GUID and a MAC that none of our interfaces
 * owns.
 */
public final class MulticastSync {

  private static final Logger LOG = LoggerFactory.getLogger("mc");
  private static boolean debugEnabled = false;

  private final InetAddress group;
  {
    // group stays null if the address cannot be resolved.
    InetAddress tmp = null;
    try {
      tmp = InetAddress.getByName("239.194.049.099"); //$NON-NLS-1$
    } catch (UnknownHostException e) {}
    group = tmp;
  }
  private static final int PORT = 32311;
  private final Collection<MulticastSocket> sockets = Collections.synchronizedSet(new HashSet<MulticastSocket>());
  private volatile long lastReloadTime = 0;
  private final Object reloadLock = new Object();
  private volatile boolean reloadRequested = false;
  private volatile boolean running = true;
  private final License license;
  private final ForeignMessageHandler listener;
  private final byte[] guid;

  public MulticastSync(byte[] guid, License license, ForeignMessageHandler listener) {
    this.guid = guid;
    this.license = license;
    this.listener = listener;
    String javaVersion = System.getProperty("java.version");
    try {
      // Only the first three characters of java.version are parsed. "1.5" gives 1.5 and starts
      // nothing, "1.8.0_292" gives 1.8, and "11.0.2" gives "11." = 11.0. A non-numeric prefix
      // lands in the catch, and multicast stays off.
      if (Double.parseDouble(javaVersion.substring(0, Math.min(3, javaVersion.length()))) > 1.5) {
        // Sockets are opened before the sender starts, so a reload requested right away has
        // somewhere to go.
        refreshInterfaces();
        // start maintenance task
        Thread thread = new Thread(new MaintenanceTask());
        thread.setDaemon(true);
        thread.start();
        if (debugEnabled) {
          LOG.infoEcho("MC maintenance thread started!");
        }
        // start message sender task
        thread = new Thread(new SenderTask());
        thread.setDaemon(true);
        thread.start();
        if (debugEnabled) {
          LOG.infoEcho("MC message sender thread started!");
        }
      } else {
        if (debugEnabled) {
          LOG.infoEcho("Java version 1.5, mcast disabled.");
        }
      }
    } catch (NumberFormatException e) {
      if (debugEnabled) {
        LOG.infoEcho("Unable to determine JVM version, mcast disabled.");
      }
    }
  }

  /** Stops message processing and releases all related resources. */
  public void stop() {
    // The flag is cleared before the sockets are closed, so a receiver woken by the close returns
    // instead of handling the packet.
    running = false;
    for (MulticastSocket sock : sockets) {
      sock.close();
    }
    sockets.clear();
  }

  /** Request a license verification to be sent to other JVMs. */
  public synchronized void requestReload() {
    // do not trigger more than once a minute
    if (System.currentTimeMillis() - 60 * 1000l > lastReloadTime) {
      if (debugEnabled) {
        LOG.infoEcho("MC reload event triggered...");
      }
      synchronized (reloadLock) {
        reloadRequested = true;
        reloadLock.notifyAll();
      }
      lastReloadTime = System.currentTimeMillis();
    }
  }

  private final class ReceiverTask implements Runnable {

    private MulticastSocket socket;

    private ReceiverTask(MulticastSocket socket) {
      this.socket = socket;
    }

    @Override
    public void run() {
      // receive and process messages until the socket is closed
      while (!socket.isClosed()) {
        // receive truncates datagrams longer than 1000 bytes. Those then fail the length read or
        // the checksum.
        DatagramPacket packet = new DatagramPacket(new byte[1000], 1000);
        try {
          socket.receive(packet);
          if (running) {
            // only process when we haven't been asked to stop
            handlePacket(packet);
          } else {
            // asked to stop
            return;
          }
        } catch (IOException e) {
          if (debugEnabled) {
            LOG.infoEcho("Got exception, closing socket ", e);
          }
          socket.close();
          sockets.remove(socket);
        }
      }
    }
  }

  private void handlePacket(DatagramPacket packet) {
    // Any parse failure, including buffer underflow from bad lengths, is swallowed here. Only a
    // checksum-valid message that fails checkMessage reports a conflict.
    try {
      Message msg = parseMessage(packet);
      if (msg != null && !checkMessage(msg)) {
        // log error
        logDisabled();
        listener.onLicenseConflict();
      }
    } catch (Throwable t) {
      if (debugEnabled) {
        LOG.infoEcho("Processing message failed:", t);
      }
    }
  }

  private Message parseMessage(DatagramPacket packet) {
    if (debugEnabled) {
      LOG.infoEcho("Received message on " + packet.getAddress().getHostAddress() + ", processing..."); //$NON-NLS-1$ //$NON-NLS-2$
    }
    // The frame is read from the whole receive buffer, so bytes past the declared payload length
    // are ignored.
    ChecksumFrame frm = new ChecksumFrame(packet.getData());
    if (frm.checksum == crc32(frm.payload)) {
      if (debugEnabled) {
        LOG.infoEcho("Message checksum OK!"); //$NON-NLS-1$
      }
      return frm.toMessage();
    } else {
      if (debugEnabled) {
        LOG.infoEcho("Message checksum did not match, discarding!"); //$NON-NLS-1$
      }
      return null;
    }
  }

  /** Returns false when we should disable reloading */
  private boolean checkMessage(Message msg) {
    if (debugEnabled) {
      LOG.infoEcho("Message UID: '" + msg.uid + "', GUID: '" + new String(msg.guid, FileStore.CHARSET) + "' from: " + formatMac(msg.mac)); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }
    // This returns false only when the UID matches, the GUID differs and the MAC belongs to none
    // of our interfaces. A different UID is never a conflict.
    if (msg.uid.equals(license.getUid())) {
      // same uid
      if (Arrays.equals(msg.guid, this.guid)) {
        if (debugEnabled) {
          LOG.infoEcho("Message had same UID, but GUID was ours."); //$NON-NLS-1$
        }
        // our own message
        return true;
      } else {
        // message from another GUID, unless it came from one of our interfaces
        if (isOwnMac(msg.mac)) {
          return true;
        } else {
          if (debugEnabled) {
            LOG.infoEcho("Message has same UID and GUID but was not ours, disabling reloading!"); //$NON-NLS-1$
          }
          return false;
        }
      }
    } else {
      if (debugEnabled) {
        LOG.infoEcho("Message was not ours, but had different UID."); //$NON-NLS-1$
      }
      return true;
    }
  }

  private void logDisabled() {
    LOG.errorEcho(Strings.toString(Base64.decodeBase64("ISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEh"))); //$NON-NLS-1$
    LOG.errorEcho(Strings.toString(Base64.decodeBase64("ISEgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICEh"))); //$NON-NLS-1$
    LOG.errorEcho(Strings.toString(Base64.decodeBase64("ISEgVGhpcyBsaWNlbnNlIGlzIGJlaW5nIHVzZWQgZWxzZXdoZXJlLCBYUmViZWwgaGFzIGJlZW4gZGlzYWJsZWQhICEh"))); //$NON-NLS-1$
    LOG.errorEcho(Strings.toString(Base64.decodeBase64("ISEgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICAgICEh"))); //$NON-NLS-1$
    LOG.errorEcho(Strings.toString(Base64.decodeBase64("ISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEhISEh"))); //$NON-NLS-1$
  }

  private boolean isOwnMac(byte[] mac) {
    // Interfaces are enumerated again on every call. A SocketException on any interface counts as
    // a match, so a read error never causes a conflict.
    Collection<NetworkInterface> ifaces = findEligibleInterfaces();
    for (NetworkInterface iface : ifaces) {
      try {
        if (Arrays.equals(iface.getHardwareAddress(), mac)) {
          if (debugEnabled) {
            LOG.infoEcho("Message had same UID and different GUID, but MAC was ours."); //$NON-NLS-1$
          }
          return true;
        }
      } catch (SocketException e) {
        return true;
      }
    }
    return false;
  }

  /** Simple checksum  */
  private static class ChecksumFrame {

    final long checksum;
    final byte[] payload;

    ChecksumFrame(byte[] buf) {
      ByteBuffer buffer = ByteBuffer.wrap(buf);
      checksum = buffer.getLong();
      payload = new byte[buffer.getInt()];
      buffer.get(payload);
    }

    ChecksumFrame(long checksum, byte[] payload) {
      this.checksum = checksum;
      this.payload = payload;
    }

    private byte[] serialize() {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      ByteBuffer work = ByteBuffer.allocate(4);
      ByteBuffer _work = ByteBuffer.allocate(8);
      _work.putLong(checksum);
      buf.reset();
      try {
        // checksum
        buf.write(_work.array());
        // payload
        work.clear();
        work.putInt(payload.length);
        buf.write(work.array());
        buf.write(payload);
      } catch (IOException e) {
        throw new XRebelFatalException(e);
      }
      return buf.toByteArray();
    }

    private Message toMessage() {
      return new Message(payload);
    }
  }

  private class SenderTask implements Runnable {

    @Override
    public void run() {
      while (true) {
        // wait for signal
        synchronized (reloadLock) {
          // The flag is cleared before waiting, so only requests made after this point wake the
          // sender. The inner loop absorbs spurious wakeups and interrupts.
          reloadRequested = false;
          while (!reloadRequested) {
            try {
              reloadLock.wait();
            } catch (InterruptedException e) {
              // ignore
            }
          }
        }
        if (!running) {
          // quit
          return;
        }
        // send UID
        final String uid = license.getUid();
        // we need to lock here too, as otherwise might mess up with refreshInterfaces()
        synchronized (sockets) {
          // create the mssg and send to all sockets
          Iterator<MulticastSocket> it = sockets.iterator();
          while (it.hasNext()) {
            MulticastSocket socket = it.next();
            try {
              sendMessage(socket, uid);
            } catch (IOException e) {
              // on send problems remove the socket from our internal storage
              if (debugEnabled) {
                LOG.infoEcho("Got exception while sending, discarding socket", e);
              }
              socket.close();
              it.remove();
            }
          }
        }
      }
    }
  }

  private class MaintenanceTask implements Runnable {

    @Override
    public void run() {
      // loop forever and check interfaces if any changes have occurred
      while (true) {
        try {
          // wait a minute
          Thread.sleep(60 * 1000l);
        } catch (InterruptedException e1) {
          // ignore
        }
        if (!running) {
          // quit
          return;
        }
        refreshInterfaces();
      }
    }
  }

  /**
   * Payload format: three fields, each a 4-byte big-endian length followed by its bytes: the MAC,
   * the UID in UTF-8, then the GUID. A 6-byte MAC, UID "abc" and a 16-byte GUID give 4+6+4+3+4+16
   * = 37 bytes.
   */
  private static class Message {

    final byte[] mac;
    final String uid;
    final byte[] guid;

    Message(byte[] buf) {
      ByteBuffer buffer = ByteBuffer.wrap(buf);
      mac = new byte[buffer.getInt()];
      buffer.get(mac);
      byte[] tmp = new byte[buffer.getInt()];
      buffer.get(tmp);
      uid = new String(tmp, com.talnolio.xrebel.bundled.com.google.common.base.Charsets.UTF_8);
      guid = new byte[buffer.getInt()];
      buffer.get(guid);
    }

    Message(byte[] mac, String uid, byte[] guid) {
      this.mac = mac;
      this.uid = uid;
      this.guid = guid;
    }

    private byte[] serialize() {
      ByteArrayOutputStream buf = new ByteArrayOutputStream();
      ByteBuffer work = ByteBuffer.allocate(4);
      byte[] tmp;
      try {
        work.putInt(mac.length);
        buf.write(work.array());
        buf.write(mac);
        work.clear();
        work.putInt((tmp = uid.getBytes("UTF-8")).length);
        buf.write(work.array());
        buf.write(tmp);
        work.clear();
        work.putInt(guid.length);
        buf.write(work.array());
        buf.write(guid);
      } catch (IOException e) {
        throw new IllegalStateException(e);
      }
      return buf.toByteArray();
    }

    private ChecksumFrame toFrame() {
      byte[] payload = serialize();
      long checksum = crc32(payload);
      return new ChecksumFrame(checksum, payload);
    }
  }

  private void sendMessage(MulticastSocket socket, String uid) throws IOException {
    // Each message carries the MAC of the interface it is sent on, so receivers can compare it
    // with their own interfaces.
    final Message msg = new Message(socket.getNetworkInterface().getHardwareAddress(), uid, guid);
    byte[] data = msg.toFrame().serialize();
    DatagramPacket packet = new DatagramPacket(data, data.length, group, PORT);
    if (debugEnabled) {
      LOG.infoEcho("Sending message '" + uid + "' from: " + formatMac(msg.mac)); //$NON-NLS-1$ //$NON-NLS-2$
    }
    // could throw IOException, so have to handle it
    socket.send(packet);
  }

  /** Compares eligible to existing interfaces and opens sockets as needed. Also closes in case they are no longer eligible */
  private void refreshInterfaces() {
    if (debugEnabled) {
      LOG.infoEcho("Checking interfaces..."); //$NON-NLS-1$
    }
    // check if we have been asked to stop
    if (!running) {
      return;
    }
    // detect our eligible interfaces
    Collection<NetworkInterface> eligible = findEligibleInterfaces();
    // New interfaces are joined first. Sockets whose interface left the eligible set, or can no
    // longer be read, are then closed and dropped.
    for (NetworkInterface iface : eligible) {
      // if we are not already joined, do it
      if (!isJoined(iface)) {
        // open a new socket on this group
        joinGroup(iface, group);
      }
    }
    // lock sockets as we will iterate them
    synchronized (sockets) {
      Iterator<MulticastSocket> it = sockets.iterator();
      // sockets whose interface is no longer eligible (or can't be checked)
      // are closed and removed
      while (it.hasNext()) {
        MulticastSocket sock = it.next();
        try {
          if (!eligible.contains(sock.getNetworkInterface())) {
            if (debugEnabled) {
              LOG.infoEcho("Interface '" + sock.getNetworkInterface().getDisplayName() + "' no longer eligible, removing."); //$NON-NLS-1$ //$NON-NLS-2$
            }
            sock.close();
            it.remove();
          }
        } catch (SocketException e) {
          // something happened to the socket
          if (debugEnabled) {
            LOG.infoEcho("Removing socket...", e);
          }
          sock.close();
          it.remove();
        }
      }
    }
  }

  private void joinGroup(NetworkInterface iface, InetAddress group) {
    // open a new socket on this group
    try {
      // could throw IOException so we need to catch that
      MulticastSocket socket = new MulticastSocket(PORT);
      // A TTL of 32 lets datagrams cross up to 32 router hops.
      socket.setTimeToLive(32);
      socket.setNetworkInterface(iface);
      socket.joinGroup(group);
      sockets.add(socket);
      if (debugEnabled) {
        LOG.infoEcho("Joined group on " + iface.getDisplayName() + " (" + formatMac(iface.getHardwareAddress()) + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
      }
      Thread rcvThread = new Thread(new ReceiverTask(socket));
      rcvThread.setDaemon(true);
      rcvThread.start();
    } catch (IOException e) {
      if (debugEnabled) {
        LOG.infoEcho("Failed to join group on " + iface.getDisplayName(), e); //$NON-NLS-1$
      }
    }
  }

  /** @return Whether we have a socket joined to specified iface */
  private boolean isJoined(NetworkInterface iface) {
    synchronized (sockets) {
      Iterator<MulticastSocket> it = sockets.iterator();
      while (it.hasNext()) {
        try {
          // A socket whose interface cannot be read is removed from the set here but not closed.
          if (iface.equals(it.next().getNetworkInterface())) {
            return true;
          }
        } catch (SocketException e) {
          // something happened to the socket, remove from our internal storage
          it.remove();
        }
      }
      return false;
    }
  }

  /** An eligible interface is one that is not loopback, is up, is not virtual, supports multicast and has a universal MAC */
  private Collection<NetworkInterface> findEligibleInterfaces() {
    // An enumeration failure yields an empty set, and a failure on one interface only skips that
    // interface. Interfaces with a null or empty MAC are excluded.
    Collection<NetworkInterface> ret = new HashSet<NetworkInterface>();
    try {
      Enumeration<NetworkInterface> ifaces = NetworkInterface.getNetworkInterfaces();
      while (ifaces.hasMoreElements()) {
        NetworkInterface iface = ifaces.nextElement();
        try {
          if (!iface.isLoopback() && iface.isUp() && !iface.isVirtual() && iface.supportsMulticast()) {
            byte[] hw = iface.getHardwareAddress();
            if (hw != null && hw.length > 0 && isUniversalMac(hw)) {
              if (debugEnabled) {
                LOG.infoEcho("Found eligible interface: " + iface.getDisplayName() + " (" + formatMac(hw) + ")"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
              }
              ret.add(iface);
            }
          }
        } catch (SocketException e) {} // swallow
      }
    } catch (SocketException e) {} // swallow
    // we return an empty collection rather than throwing exception
    return ret;
  }

  /** @return whether this mac address is universally administered */
  private static boolean isUniversalMac(byte[] mac) {
    // Bit 0x02 of the first octet is the locally administered flag. A first byte of 0x00 passes,
    // while 0x02 or 0x06 is rejected. This expects a non-empty array.
    return (mac[0] & 0x02) == 0;
  }

  private static String formatMac(byte[] macAddr) {
    // For example, {0x00, 0x1A, 0xFF} gives "00:1A:FF", and an empty array gives "".
    StringBuilder sb = new StringBuilder();
    for (int i = 0; i < macAddr.length; i++) {
      sb.append(String.format("%02X", macAddr[i])); //$NON-NLS-1$
      if (i < macAddr.length - 1) {
        sb.append(':');
      }
    }
    return sb.toString();
  }

  private static long crc32(byte[] bytes) {
    CRC32 crc = new CRC32();
    crc.update(bytes);
    // The value lies in 0 to 2^32-1 and is stored in the frame as a full long.
    return crc.getValue();
  }
}
