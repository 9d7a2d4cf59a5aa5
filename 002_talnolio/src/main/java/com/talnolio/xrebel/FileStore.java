/*
 * A string-keyed map of byte arrays persisted in one file and shared between processes through a
 * file lock. Each public operation locks the file and reloads the map when the file's modification
 * time is newer than the last load. It then applies the read or change, writes the whole map back
 * for changes, and closes the file to release the lock. The file holds deflate-compressed records
 * of length-prefixed UTF-8 keys and values, and an empty map is stored as an empty file. The
 * methods are synchronized, so threads of one process also take turns.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.common.base.Charsets;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.PerformanceMonitor;
import com.talnolio.xrebel.sdk.XRebelFatalException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public class FileStore {
  public static final Charset CHARSET = Charsets.UTF_8;

  private final File file;
  /**
   * Replaced wholesale on each reload; runTransaction hands this live map to the transaction.
   */
  private volatile Map<String, byte[]> entries = new HashMap<String, byte[]>();
  /**
   * Modification time of the file at the last load or commit; the initial 0 forces a load on first
   * use.
   */
  private volatile long lastLoadedTime = 0;
  /**
   * Open only between lockAndLoad and unlockFile; closing it releases the file lock.
   */
  private volatile RandomAccessFile raf;

  public FileStore(File file) {
    this.file = file;
  }

  public synchronized byte[] get(String key) {
    PerformanceMonitor monitor = LoggerFactory.getInstance().createMonitor("Filestore-get");
    try {
      // The reload must come after the lock, so no other process writes between the time check and
      // the read.
      lockAndLoad();
      reloadIfChanged();
      return entries.get(key);
    } finally {
      unlockFile();
      if (monitor != null) monitor.stop();
    }
  }

  public synchronized void put(String key, byte[] value) {
    PerformanceMonitor monitor = LoggerFactory.getInstance().createMonitor("Filestore-put");
    try {
      lockAndLoad();
      reloadIfChanged();
      // A null value stays in memory but is skipped by serialize, so after the commit the key is
      // gone from the file.
      entries.put(key, value);
      commit();
    } finally {
      unlockFile();
      if (monitor != null) monitor.stop();
    }
  }

  public synchronized void runTransaction(FileStoreTransaction transaction) {
    PerformanceMonitor monitor = LoggerFactory.getInstance().createMonitor("Filestore-runTransaction");
    try {
      lockAndLoad();
      reloadIfChanged();
      // The transaction mutates the map in place, and commit writes whatever it leaves.
      transaction.apply(entries);
      commit();
    } finally {
      unlockFile();
      if (monitor != null) monitor.stop();
    }
  }

  private void lockAndLoad() {
    try {
      if (!file.exists()) {
        file.getParentFile().mkdirs();
        file.createNewFile();
      }
      raf = new RandomAccessFile(file, "rw");
      // lock blocks until other processes release the file; OverlappingFileLockException means
      // this JVM already holds a lock on it, so the loop yields and retries.
      for (;;) {
        try {
          raf.getChannel().lock();
          break;
        }
        catch (OverlappingFileLockException e) {
          Thread.yield();
        }
      }
      // An empty file means no entries, so the in-memory map is dropped even when the timestamp
      // check would skip reloading.
      if (raf.length() == 0) {
        entries.clear();
      }
    } catch (IOException e) {
      throw new XRebelFatalException(e);
    }
  }

  private void unlockFile() {
    StreamUtils.closeQuietly(raf);
    raf = null;
  }

  private void reloadIfChanged() {
    PerformanceMonitor monitor = LoggerFactory.getInstance().createMonitor("Filestore-update");
    try {
      // Example: a commit in another process leaves a time later than lastLoadedTime, so the next
      // operation here rereads the whole file.
      if (file.lastModified() > lastLoadedTime) {
        try {
          // Reads the full file from the start of the freshly opened file.
          byte[] buf = new byte[(int) raf.length()];
          raf.readFully(buf);
          entries = deserialize(buf);
          lastLoadedTime = file.lastModified();
        } catch (IOException e) {
          throw new XRebelFatalException(e);
        }
      }
    } finally {
      if (monitor != null) monitor.stop();
    }
  }

  private void commit() {
    PerformanceMonitor monitor = LoggerFactory.getInstance().createMonitor("Filestore-commit");
    try {
      byte[] buf = serialize(entries);
      // Truncates first, so shorter new content leaves no old bytes at the end.
      raf.setLength(buf.length);
      raf.seek(0);
      raf.write(buf);
      // make sure we age the file unconditionally
      file.setLastModified(Math.max(file.lastModified(), lastLoadedTime) + 1000);
      // Stores the time the file system actually kept, so the next check here does not reload this
      // process's own write.
      lastLoadedTime = file.lastModified();
    } catch (IOException e) {
      throw new XRebelFatalException(e);
    } finally {
      if (monitor != null) monitor.stop();
    }
  }

  /**
   * Record layout before compression: a 4-byte big-endian key length, the UTF-8 key, a 4-byte
   * value length, then the value bytes. Example: key "ab" with a 3-byte value takes 4+2+4+3 = 13
   * bytes.
   */
  private static byte[] serialize(Map<String, byte[]> entries) throws IOException {
    ByteBuffer intBuffer = ByteBuffer.allocate(Integer.SIZE / Byte.SIZE);
    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    for (Map.Entry<String, byte[]> entry : entries.entrySet()) {
      if (entry.getValue() == null) continue; 
      byte[] keyBytes = entry.getKey().getBytes(CHARSET);
      intBuffer.clear();
      intBuffer.putInt(keyBytes.length);
      bos.write(intBuffer.array());
      bos.write(keyBytes);
      byte[] buf = entry.getValue();
      intBuffer.clear();
      intBuffer.putInt(buf.length);
      bos.write(intBuffer.array());
      bos.write(buf);
    }
    // With no records the result stays zero bytes, matching the empty-file checks in lockAndLoad
    // and deserialize.
    if (bos.size() != 0) {
      ByteArrayOutputStream compressedOut = new ByteArrayOutputStream();
      DeflaterOutputStream dos = new DeflaterOutputStream(compressedOut);
      dos.write(bos.toByteArray());
      dos.close();
      return compressedOut.toByteArray();
    } else {
      return new byte[0];
    }
  }

  private Map<String, byte[]> deserialize(byte[] buf) {
    Map<String, byte[]> map = new HashMap<String, byte[]>();
    if (buf.length == 0) return map;
    try {
      InflaterInputStream dis = new InflaterInputStream(new ByteArrayInputStream(buf));
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      StreamUtils.copy(dis, baos);
      ByteBuffer b = ByteBuffer.wrap(baos.toByteArray());
      // Reads records until the inflated buffer is used up; record order does not matter because
      // they go into a HashMap.
      while (b.hasRemaining()) {
        byte[] keyBuf = new byte[b.getInt()];
        b.get(keyBuf);
        byte[] valBuf = new byte[b.getInt()];
        b.get(valBuf);
        map.put(new String(keyBuf, CHARSET), valBuf);
      }
    } catch (IOException e) {
      // An IOException can only come from inflating, before any record is parsed, so an empty map
      // is returned and the file is truncated so later loads start empty.
      LoggerFactory.getInstance().error("Failed to read file store", e);
      // Resort to voiding stale contents
      try {
        raf.setLength(0);
      } catch (IOException e2) {
        LoggerFactory.getInstance().error("Failed to revert file: ", e2);
      }
    }
    return map;
  }
}
