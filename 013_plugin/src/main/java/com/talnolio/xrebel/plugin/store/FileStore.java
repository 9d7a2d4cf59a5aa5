/*
 * Persists a map from string keys to byte arrays in one file that several instances or processes
 * may share. Each operation takes an OS file lock and re-reads the file if its modification time
 * is newer than the last read. It then works on the in-memory map and, for writes, rewrites the
 * whole file before releasing the lock. The file holds deflate-compressed records, and an empty
 * file means an empty map.
 */
package com.talnolio.xrebel.plugin.store;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.apache.commons.io.IOUtils;

public class FileStore {

  public static final Charset STORE_ENCODING = Charset.forName("UTF-8");

  private final File file;

  /**
   * Holds the in-memory copy of the file contents. It is replaced wholesale on each re-read.
   */
  private volatile Map<String, byte[]> data = new HashMap<String, byte[]>();

  /**
   * Holds the file modification time at the last read or write. update compares against it to
   * decide whether to reload.
   */
  private volatile long lastRead = 0;

  /**
   * Non-null only between lock and unlock, while it holds the file lock.
   */
  private volatile RandomAccessFile raf;


  public FileStore(File file) {
    this.file = file;
  }

  public boolean exists() {
    // An empty file counts as no store, matching how an empty file is treated as an empty map.
    if (file.exists() && file.length() > 0) {
      return true;
    }
    return false;
  }

  public synchronized byte[] get(String key) {
    try {
      lock();
      update();

      return data.get(key);
    } finally {
      unlock();
    }
  }

  public synchronized Set<String> keySet() {
    try {
      lock();
      update();

      return data.keySet();
    } finally {
      unlock();
    }
  }

  public synchronized void put(String key, byte[] value) {
    try {
      lock();
      update();

      data.put(key, value);

      commit();
    } finally {
      unlock();
    }
  }

  public void remove(String key) {
    this.put(key, null);
  }

  /**
   * The transaction mutates the live map under the file lock, so its read-modify-write sequence is
   * committed as one step that other instances cannot interleave with.
   */
  public synchronized void runTransaction(StoreTransaction transaction) {
    try {
      lock();
      update();

      transaction.execute(data);

      commit();
    } finally {
      unlock();
    }
  }


  /* Implementation */

  private void lock() {
    try {
      // Creates the file and its parent directories on first use, so a lock can be taken on a
      // store that has never been written.
      if (!file.exists()) {
        file.getParentFile().mkdirs();
        file.createNewFile();
      }

      // RAF to lock the file
      raf = new RandomAccessFile(file, "rw");

      // wait for lock
      while (true) {
        try {
          raf.getChannel().lock();
          break;
        } catch (OverlappingFileLockException e) {
          Thread.yield();
        }
      }

      // new store, init data
      if (raf.length() == 0) {
        data.clear();
      }

    } catch (IOException e) {
      throw new RuntimeException(e); // TODO better error handling
    }
  }

  private void unlock() {
    // unlocks file
    IOUtils.closeQuietly(raf);
    raf = null;
  }

  private void update() {
    // compares in-memory data with disk (in case other instances updated the
    // file)
    if (file.lastModified() > lastRead) {
      try {
        // The whole file is read into memory; its length is cast to int.
        byte[] buf = new byte[(int) raf.length()];

        raf.readFully(buf);

        data = unmarshal(buf);

        lastRead = file.lastModified();
      } catch (IOException e) {
        throw new RuntimeException(e);
      }
    }
  }

  private void commit() {
    try {
      byte[] marshalled = marshal(data);

      raf.setLength(marshalled.length);
      raf.seek(0);
      raf.write(marshalled);

      // The timestamp is pushed at least one second past both values, so it strictly increases
      // even with coarse filesystem time. For example, with lastRead at 5000 and the file showing
      // 5000, it becomes 6000. Other instances then see a newer time, while this one does not
      // re-read its own write.
      file.setLastModified(Math.max(file.lastModified(), lastRead) + 1000);
      lastRead = file.lastModified();
    } catch (IOException e) {
      throw new RuntimeException(e); // TODO better error handling
    }

  }

  /**
   * Each record is a 4-byte big-endian key length, the UTF-8 key, a 4-byte value length, then the
   * value. Entries with null values are dropped, which is how remove takes effect on disk.
   */
  private static byte[] marshal(Map<String, byte[]> data) throws IOException {
    ByteBuffer intBuf = ByteBuffer.allocate(4);
    ByteArrayOutputStream bos = new ByteArrayOutputStream();

    for (Map.Entry<String, byte[]> e : data.entrySet()) {
      // skip nulls
      if (e.getValue() == null) {
        continue;
      }
      
      byte[] keyBytes = e.getKey().getBytes(STORE_ENCODING);
      intBuf.clear();
      intBuf.putInt(keyBytes.length);
      bos.write(intBuf.array());
      bos.write(keyBytes);

      byte[] valueBytes = e.getValue();
      intBuf.clear();
      intBuf.putInt(valueBytes.length);
      bos.write(intBuf.array());
      bos.write(valueBytes);
    }

    if (bos.size() == 0) {
      // An empty map is written as zero bytes rather than as a compressed empty stream, so the
      // file length becomes 0.
      return new byte[0];
    }
    
    ByteArrayOutputStream compressed = new ByteArrayOutputStream();
    DeflaterOutputStream deflater = new DeflaterOutputStream(compressed);
    deflater.write(bos.toByteArray());
    deflater.close();

    return compressed.toByteArray();
  }

  private Map<String, byte[]> unmarshal(byte[] buffer) {
    Map<String, byte[]> map = new HashMap<String, byte[]>();

    if (buffer.length == 0) {
      return map;
    }

    try {
      // Decompression completes before parsing begins, so an IOException here leaves the map
      // empty.
      InputStream in = new InflaterInputStream(new ByteArrayInputStream(buffer));
      ByteArrayOutputStream decompressed = new ByteArrayOutputStream();
      IOUtils.copy(in, decompressed);
      ByteBuffer dbuf = ByteBuffer.wrap(decompressed.toByteArray());
      while (dbuf.hasRemaining()) {
        byte[] key = new byte[dbuf.getInt()];
        dbuf.get(key);
        byte[] value = new byte[dbuf.getInt()];
        dbuf.get(value);
        map.put(new String(key, STORE_ENCODING), value);
      }

    } catch (IOException e) {
      // TODO logging
      // TODO find out reasons and next steps
      try {
        // On a decompression failure, the file is truncated to zero length and an empty map is
        // returned.
        raf.setLength(0);
      } catch (IOException ioe) {
        // swallow
      }
    }

    return map;
  }

}
