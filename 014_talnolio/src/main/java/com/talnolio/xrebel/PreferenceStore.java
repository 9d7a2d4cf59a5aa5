/*
 * Keeps a map from string keys to byte values in one file that several stores, in this process or
 * others, may share. Each public call opens the file and takes an exclusive channel lock. It then
 * reloads the map if the file's modification time is newer than the last load, reads or changes
 * the map, writes it back after any change, and closes the file, which releases the lock. Methods
 * are synchronized, so one thread per instance runs at a time. On disk the map is a
 * deflate-compressed sequence of records, each holding a 4-byte key length, the UTF-8 key, a
 * 4-byte value length and the value. An empty map is stored as a zero-length file.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.apache.commons.io.IOUtils;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.XRebelFatalException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

public class PreferenceStore {
  private static final Logger log = LoggerFactory.getLogger("Preferences");
  
  public static final Charset CHARSET = StandardCharsets.UTF_8;

  private final File file;
  /**
   * Replaced as a whole on each reload, and only read or changed while the file lock is held.
   */
  private volatile Map<String, byte[]> entries = new HashMap<>();
  /**
   * Starts at 0, so the first call loads any file whose modification time is positive.
   */
  private volatile long lastLoadedModified = 0;
  private volatile RandomAccessFile randomAccessFile;

  public PreferenceStore(File file) {
    this.file = file;
  }

  public synchronized byte[] getEntry(String key) {
    try {
      openAndLock();
      reloadIfChanged();
      return entries.get(key);
    } finally {
      // Runs even when the read throws, so the lock is never left held.
      closeFile();
    }
  }

  public synchronized void putEntry(String key, byte[] value) {
    try {
      openAndLock();
      reloadIfChanged();
      entries.put(key, value);
      saveToFile();
    } finally {
      closeFile();
    }
  }

  /**
   * The visitor may change the map in place. The result is saved afterwards whether or not
   * anything changed.
   */
  public synchronized void applyVisitor(PreferenceVisitor visitor) {
    try {
      openAndLock();
      reloadIfChanged();
      visitor.visit(entries);
      saveToFile();
    } finally {
      closeFile();
    }
  }

  private void openAndLock() {
    try {
      if (!file.exists()) {
        file.getParentFile().mkdirs();
        file.createNewFile();
      }
      randomAccessFile = new RandomAccessFile(file, "rw");
      while (true) {
        try {
          // lock() blocks while another process holds the lock. OverlappingFileLockException means
          // another channel in this JVM holds it, for example a second store on the same file, so
          // the loop yields and retries.
          randomAccessFile.getChannel().lock();
          break;
        } catch (OverlappingFileLockException e) {
          // Try again
          Thread.yield();
        }
      }
      // reloadIfChanged may skip reading when the timestamp has not advanced, so an emptied file
      // is detected here instead.
      if (randomAccessFile.length() == 0) {
        // Clear entries. If something was written to the file, then the length should be greater than 0.
        entries.clear();
      }
    } catch (IOException e) {
      // I/O failures become the unchecked XRebelFatalException, and the caller's finally still
      // closes the file.
      throw new XRebelFatalException(e);
    }
  }

  private void closeFile() {
    // Closing the file also closes its channel, which releases the lock.
    IOUtils.closeQuietly(randomAccessFile);
    randomAccessFile = null;
  }

  private void reloadIfChanged() {
    // For example, if the last load recorded 5000 and another store has since saved with a time of
    // 6000, this store rereads the file.
    if (file.lastModified() > lastLoadedModified) {
      try {
        // The file was just opened, so reading starts at position 0. The cast assumes the file
        // fits in an int length.
        byte[] bytes = new byte[(int) randomAccessFile.length()];
        randomAccessFile.readFully(bytes);
        entries = decode(bytes);
        lastLoadedModified = file.lastModified();
      } catch (IOException e) {
        throw new XRebelFatalException(e);
      }
    }
  }

  private void saveToFile() {
    try {
      byte[] bytes = encode(entries);
      // setLength truncates any old tail when the new content is shorter than the previous
      // content.
      randomAccessFile.setLength(bytes.length);
      randomAccessFile.seek(0);
      randomAccessFile.write(bytes);
      // Moves the time a second past the write's own timestamp and records the result, so this
      // store does not reload its own write.
      file.setLastModified(file.lastModified() + 1000);
      lastLoadedModified = file.lastModified();
    } catch (IOException e) {
      throw new XRebelFatalException(e);
    }
  }

  private static byte[] encode(Map<String, byte[]> map) throws IOException {
    // Reused for every length. ByteBuffer defaults to big-endian, which matches getInt in decode.
    ByteBuffer intBuffer = ByteBuffer.allocate(4);
    ByteArrayOutputStream entriesOutput = new ByteArrayOutputStream();
    for (Map.Entry<String, byte[]> entry : map.entrySet()) {
      if (entry.getValue() == null) {
        // We don't persist keys with null values
        continue;
      }
      byte[] keyBytes = entry.getKey().getBytes(CHARSET);
      intBuffer.clear();
      intBuffer.putInt(keyBytes.length);
      entriesOutput.write(intBuffer.array());
      entriesOutput.write(keyBytes);
      byte[] valueBytes = entry.getValue();
      intBuffer.clear();
      intBuffer.putInt(valueBytes.length);
      entriesOutput.write(intBuffer.array());
      entriesOutput.write(valueBytes);
    }
    // No records produce a zero-length file rather than compressed empty data, which both decode
    // and openAndLock treat as an empty map.
    if (entriesOutput.size() == 0) {
      return new byte[0];
    }
    ByteArrayOutputStream fileBytes = new ByteArrayOutputStream();
    DeflaterOutputStream compressor = new DeflaterOutputStream(fileBytes);
    compressor.write(entriesOutput.toByteArray());
    // close finishes the deflate stream, so the compressed bytes are complete before they are read
    // out.
    compressor.close();
    return fileBytes.toByteArray();
  }

  private Map<String, byte[]> decode(byte[] fileBytes) {
    Map<String, byte[]> entries = new HashMap<>();
    if (fileBytes.length == 0) {
      return entries;
    }
    try {
      InflaterInputStream decompressor = new InflaterInputStream(new ByteArrayInputStream(fileBytes));
      ByteArrayOutputStream decompressedOutput = new ByteArrayOutputStream();
      IOUtils.copy(decompressor, decompressedOutput);
      ByteBuffer byteBuffer = ByteBuffer.wrap(decompressedOutput.toByteArray());
      // Reads records until the buffer is exhausted. For example, key "ab" with value {1} is
      // stored as 00 00 00 02 61 62 00 00 00 01 01, which is 11 bytes before compression.
      while (byteBuffer.hasRemaining()) {
        int keyLength = byteBuffer.getInt();
        byte[] keyBytes = new byte[keyLength];
        byteBuffer.get(keyBytes);
        int valueLength = byteBuffer.getInt();
        byte[] valueBytes = new byte[valueLength];
        byteBuffer.get(valueBytes);
        entries.put(new String(keyBytes, CHARSET), valueBytes);
      }
    } catch (IOException e) {
      // Truncate the file in case of preference file corruption
      log.error("Failed to read file store", e);
      try {
        // The map still returns whatever records were decoded before the failure, and the next
        // save rewrites the file from that map.
        randomAccessFile.setLength(0);
      } catch (IOException e2) {
        log.error("Failed to revert file: ", e2);
      }
    }
    return entries;
  }
}
