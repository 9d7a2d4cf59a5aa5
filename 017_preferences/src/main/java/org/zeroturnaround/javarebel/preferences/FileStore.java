/*
 * Keeps a map of string keys to byte arrays in memory and persists it to one file. Processes are
 * coordinated through a FileChannel lock on a sibling ".lock" file, and writes are guarded by a
 * ".old" backup. Every operation goes through the private runTransaction. It takes a shared lock
 * for reads or an exclusive lock for writes, calls update to reload the cache when the file has
 * changed, applies a MapTransformation, and commits when that returns true. A commit renames the
 * file to the backup, writes the new bytes, pushes the modification time forward, and then deletes
 * the backup. A backup that is still present therefore marks an interrupted write, which update
 * undoes. Filesystem calls are retried through RetryFS.
 */
package org.zeroturnaround.javarebel.preferences;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.channels.FileLock;
import java.security.AccessController;
import java.security.PrivilegedAction;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.zeroturnaround.javarebel.preferences.util.PIDHolder;

/**
 * Stores and retrieves data to a persistent file from where the data is read
 * into an in-memory map. The map can be transactionally updated and thereby
 * changes are persisted to the file.
 */
class FileStore {
  
  /**
   * Wraps every failure except an aborted transaction. It is unchecked, so callers of read, clear
   * and runTransaction need not declare it.
   */
  public static class FileStoreException extends RuntimeException {
    private static final long serialVersionUID = 1L;
    public FileStoreException(Throwable cause) { 
      super(cause);
    }
  }

  private static final boolean TEST_MODE = false;
  
  /**
   * Returns true when it has changed the map it was given and the change must be written to disk;
   * returning false skips the commit.
   */
  private interface MapTransformation { 
    boolean execute(Map<String, byte[]> data);
  }
  
  private final File file;
  private final File lockFile;
  private final File backupFile;
  private final RetryFS withRetry = new RetryFS();
  
  /**
   * In-memory copy of the file contents. update replaces it wholesale, and transformations change
   * it in place. It is only touched inside the synchronized runTransaction.
   */
  private Map<String, byte[]> data = new HashMap<String, byte[]>();
  /**
   * Modification time of the file when it was last loaded or written; 0 means nothing is cached.
   * update skips re-reading while the file's lastModified is not greater than this value.
   */
  private long lastRead = 0;
  
  static { 
    // Force early initialization of the Lock and deflater classes.
    Lock.ensureClassInitialized();
    new DeflaterOutputStream(new ByteArrayOutputStream());
  }
  
  public FileStore(File file) { 
    // The lock and backup paths are built by appending a suffix to the absolute path, so both sit
    // in the same directory as the store file.
    this.file = file.getAbsoluteFile();
    lockFile = new File(file.getAbsolutePath() + ".lock");
    backupFile = new File(file.getAbsolutePath() + ".old");

    writeTraceInfo();
  }

  @SuppressWarnings({ "unchecked", "rawtypes" })
  public Map<String, byte[]> read() throws FileStoreException { 
    // The copy is taken while the shared lock is held. Because a new map is returned, callers
    // adding or removing keys never touch the cache.
    final Map copy = new HashMap();
    runTransaction(new MapTransformation() { 
      @Override
      public boolean execute(Map<String, byte[]> data) {
        copy.putAll(data);
        return false;
      }
    }, true);
        
    return copy;
  }
  
  public void clear() throws FileStoreException {
    runTransaction(new MapTransformation() { 
      @Override
      public boolean execute(Map<String, byte[]> data) {
        data.clear();
        return true;
      }
    }, false);
  }
  
  /**
   * If the transaction's result equals the cached map, nothing is written. The file's modification
   * time then stays the same, and other processes keep their caches.
   */
  public void runTransaction(final PreferencesTransaction transaction) throws FileStoreException, PreferencesTransaction.TransactionAbortedException { 
    runTransaction(new MapTransformation() { 
      @Override
      public boolean execute(Map<String, byte[]> data) {
        Map<String, byte[]> result = transaction.apply(data);
        if (areEqual(result, data)) {
          return false;
        }
        // replace the cached map contents with the result
        data.clear();
        data.putAll(result);
        return true;
      }
    }, false);
  }

  /**
   * Map.equals would compare byte arrays by identity; this compares key sets and then array
   * contents. For example, two maps each holding "a" mapped to separate arrays {1} are equal here.
   * Two null values for the same key also count as equal.
   */
  static boolean areEqual(Map<String, byte[]> m1, Map<String, byte[]> m2) {
    if (!m1.keySet().equals(m2.keySet())) {
      return false;
    }

    for (Map.Entry<String, byte[]> e1 : m1.entrySet()) {
      byte[] v1 = e1.getValue();
      byte[] v2 = m2.get(e1.getKey());

      if (!Arrays.equals(v1, v2)) {
        return false;
      }
    }

    return true;
  }
  
  /**
   * synchronized keeps threads of this JVM apart. FileChannel locks are held per JVM, and an
   * overlapping lock request from the same JVM throws instead of waiting. The file lock only
   * coordinates separate processes.
   */
  private synchronized void runTransaction(final MapTransformation transformation, final boolean readOnly) {
    // Runs the file and lock access with this code's own permissions when a security manager is
    // active.
    AccessController.doPrivileged(new PrivilegedAction<Void>() {
      @Override
      public Void run() {
        try {
          Lock lock = new Lock(lockFile, readOnly);
          long lockedStart = System.nanoTime();
          try {
            // update returns false only when it was called read-only and found a backup to
            // restore. Restoring means writing, so the lock is upgraded and update runs again in
            // write mode.
            if (!update(readOnly)) {
              // update from shared => exclusive lock
              lock.makeExclusive();
              update(false);
            }
            // The transformation always sees the cache as just refreshed under the lock, never a
            // stale copy.
            boolean shouldCommit = transformation.execute(data);
            if (shouldCommit) {
              commit();
            }
          } finally {
            // In finally so that the lock is released and its held time is recorded even when
            // loading, the transformation or the commit throws.
            lock.close();
            long lockedDuration = System.nanoTime() - lockedStart;
            FileStoreStats.recordLock(lockedDuration);
          }
          return null;
        } catch (PreferencesTransaction.TransactionAbortedException e) {
          throw e;
        } catch (Exception e) {
          throw new FileStoreException(e);
        }
      }
    });
  }


  /**
   * Brings the cache in line with the disk and returns true once data is current. If a backup
   * exists, an earlier commit stopped partway: the possibly partial file is deleted and the backup
   * is renamed back before reading.
   */
  private boolean update(boolean readOnly) throws Exception {
    if (backupFile.exists()) {
      if (readOnly) return false;
      if (file.exists() && !deleteFile(file)) throw new IOException("failed to delete stale " + file);
      if (!withRetry.renameTo(backupFile, file)) throw new IOException("failed to restore from " + backupFile);
    }
    
    // A missing file means an empty store. lastRead is reset so that any file created later is
    // read.
    if (!file.exists()) {
      data = new HashMap<String, byte[]>();
      lastRead = 0;
      return true;
    }
    
    // The cache is kept when the file is not newer. This relies on commit always pushing the
    // modification time past the last value this process read.
    if (file.lastModified() <= lastRead) {
      Logger log = LoggerFactory.getLogger("Filestore");
      if (log.isTraceEnabled()) {
        log.trace("skip refresh of "+file+" (lastModified="+file.lastModified()+" <= lastRead="+lastRead+"), keeping cached data");
      }
      return true;
    }
    
    byte[] fileContents = withRetry.read(file);
        
    try {
      data = unmarshal(fileContents);
      lastRead = file.lastModified();
      Logger log = LoggerFactory.getLogger("Filestore");
      if (log.isTraceEnabled()) {
        log.trace("refresh "+file+" from disk, new lastRead="+lastRead);
      }
    } catch (Exception e) {
      LoggerFactory.getLogger("Filestore").error("Deleting corrupt file store " + file, e);
      if (file.exists() && !deleteFile(file)) throw new IOException("failed to delete corrupt " + file);
      data = new HashMap<String, byte[]>();
      lastRead = 0;
    }
    
    return true;
  }
  
  private void commit() throws Exception {
    byte[] marshalled = marshal(data);
    // update has already restored and removed any backup under this same lock, so a backup here
    // means the disk changed outside that sequence; the commit refuses to overwrite it.
    if (backupFile.exists()) {
      throw new IllegalStateException(file + " out of sync");
    }

    // Renaming keeps the old contents intact as the backup until the new file is fully written.
    if (file.exists() && !withRetry.renameTo(file, backupFile)) {
      throw new IOException("failed to create backup at '" + backupFile + "'; make sure the directory is writable");
    }
    
    withRetry.write(file, marshalled);
    // The new time is the later of the write time and lastRead, plus 1000 ms. For example, with
    // lastRead 10000 and a write stamped 10000, the file gets 11000. Other processes that read the
    // old file at 10000 then see a newer time and reload.
    file.setLastModified(Math.max(file.lastModified(), lastRead)+1000);
    // Reads back the time the filesystem actually stored, so later comparisons in update use the
    // same value.
    lastRead = file.lastModified();
    
    // Deleting the backup marks the commit as complete. Until then, the next update in any process
    // restores the old version.
    if (backupFile.exists() && !deleteFile(backupFile)) {
      throw new IOException("failed to clear backup");
    }
    
    Logger log = LoggerFactory.getLogger("Filestore");
    if (log.isTraceEnabled()) {
      log.trace("wrote "+file+" bytes="+marshalled.length+" lastRead="+lastRead);
    }
    
  }
  
  /**
   * Deletes the file and then verifies, with retries, that it is really gone.
   */
  private boolean deleteFile(File f) throws Exception {
    // Success means the delete call returned true and the file is then confirmed gone; each step
    // is retried.
    if (withRetry.delete(f)) {
      return withRetry.doesNotExist(f);
    }
    return false;
  }
  
  /**
   * For each entry it writes a 4-byte big-endian key length, the key in STORE_ENCODING, a 4-byte
   * value length and the value bytes, then deflates the whole stream. For example, key "a" with
   * value {7} becomes 00 00 00 01 61 00 00 00 01 07 before compression.
   */
  private static byte[] marshal(Map<String, byte[]> data) throws IOException {
    ByteBuffer intBuf = ByteBuffer.allocate(4);

    ByteArrayOutputStream bos = new ByteArrayOutputStream();
    for (Map.Entry<String, byte[]> e : data.entrySet()) {

      // Entries with null values are not written, so they disappear after the next reload.
      if (e.getValue() == null) {
        continue;
      }

      // key
      byte[] keyBytes = e.getKey().getBytes(Preferences.STORE_ENCODING);
      // clear resets the position so the same 4-byte buffer can be reused; array() always returns
      // all four bytes.
      intBuf.clear();
      intBuf.putInt(keyBytes.length);
      bos.write(intBuf.array());
      bos.write(keyBytes);

      // value
      byte[] valueBytes = e.getValue();
      intBuf.clear();
      intBuf.putInt(valueBytes.length);
      bos.write(intBuf.array());
      bos.write(valueBytes);
    }
 
    // A store with no entries, or only null values, becomes a zero-length file. unmarshal turns
    // that back into an empty map without inflating.
    if (bos.size() == 0) { // empty store
      return new byte[0];
    }
    
    ByteArrayOutputStream compressed = new ByteArrayOutputStream();
    DeflaterOutputStream deflater = new DeflaterOutputStream(compressed);
    deflater.write(bos.toByteArray());
    deflater.close();
    
    return compressed.toByteArray();
  }

  private Map<String, byte[]> unmarshal(byte[] buffer) throws IOException {
    if (buffer.length == 0) {
      return new HashMap<String, byte[]>();
    }

    // The whole buffer is inflated first and then parsed record by record. A truncated record or a
    // bad length throws here, and update treats that as a corrupt file.
    InputStream in = new InflaterInputStream(new ByteArrayInputStream(buffer));
    ByteArrayOutputStream decompressed = new ByteArrayOutputStream();
    copy(in, decompressed);
    
    ByteBuffer dbuf = ByteBuffer.wrap(decompressed.toByteArray());

    Map<String, byte[]> map = new HashMap<String, byte[]>();
    while (dbuf.hasRemaining()) {
      byte[] key = new byte[dbuf.getInt()];
      dbuf.get(key);
      byte[] value = new byte[dbuf.getInt()];
      dbuf.get(value);
      map.put(new String(key, Preferences.STORE_ENCODING), value);
    }
    return map;
  }
  
  /**
   * Copies until end of stream. Neither stream is closed; that is left to the caller.
   */
  static void copy(InputStream in, OutputStream out) throws IOException { 
    byte[] buffer = new byte[4096];
    int read;
    while ((read = in.read(buffer)) != -1) { 
      out.write(buffer, 0, read);
    }
  }
  
  /**
   * Logs existence, type, permissions and length for the directory and all three files, but only
   * when trace logging is on.
   */
  private void writeTraceInfo() {
    Logger log = LoggerFactory.getLogger("Filestore");
    if (log.isTraceEnabled()) {
      log.trace("FileStore paths: "
                + getTraceInfo(file.getParentFile()) 
                + getTraceInfo(file) 
                + getTraceInfo(lockFile) 
                + getTraceInfo(backupFile));
    }
  }
  
  private String getTraceInfo(File file) {
    return String.format("path=%s,isDirectory=%s,isFile=%s,canRead=%s,canWrite=%s,length=%d;", 
                         file.getPath(), file.isDirectory(), file.isFile(), file.canRead(), file.canWrite(), file.length());
  }

  /**
   * Runs each filesystem step through runWithRetry, repeating it when it throws or returns false.
   */
  private static class RetryFS {

    /**
     * Both settings are read once from system properties when the class is loaded.
     */
    private static final int WAIT_MS = Integer.parseInt(System.getProperty("rebel.filestore.retry_wait", "50"));

    private static final int RETRIES = Integer.parseInt(System.getProperty("rebel.filestore.retries", "5"));

    public byte[] read(final File file) throws Exception {
      final ByteArrayOutputStream baos = new ByteArrayOutputStream();
      runWithRetry(new Repeatable() {
        @Override
        public boolean run() throws Exception {
          // Discards any bytes left over from a failed earlier attempt, so the result holds
          // exactly one full read.
          baos.reset();
          InputStream is = new FileInputStream(file);
          try {
            copy(is, baos);
          } finally {
            is.close();
          }
          return true;
        }
      });
      return baos.toByteArray();
    }
    
    public void write(final File file, final byte[] data) throws Exception {
      runWithRetry(new Repeatable() {
        @Override
        public boolean run() throws Exception {
          OutputStream os = new FileOutputStream(file);
          try {
            os.write(data);
          } finally {
            os.close();
          }          
          return true;
        }
      });
    }

    public boolean delete(final File file) throws Exception {
      return runWithRetry(new Repeatable() {
        @Override
        public boolean run() throws Exception {
          return file.delete();
        }
      });
    }

    public boolean renameTo(final File from, final File to) throws Exception {
      return runWithRetry(new Repeatable() {
        @Override
        public boolean run() throws Exception {
          return from.renameTo(to);
        }
      });
    }

    public boolean doesNotExist(final File file) throws Exception {
      return runWithRetry(new Repeatable() {
        @Override
        public boolean run() throws Exception {
          return !file.exists();
        }
      });
    }

    /**
     * Holds the failure from the most recent attempt only.
     */
    private abstract class Repeatable {
      
      Exception exception;

      abstract boolean run() throws Exception;
      
    }

    /**
     * Tries up to RETRIES times and sleeps WAIT_MS before every attempt except the first. With the
     * defaults that is 5 attempts and at most 4 waits of 50 ms. It returns true on the first
     * success. Afterwards it throws the final attempt's exception if that attempt threw, and
     * otherwise returns false. A non-positive RETRIES makes no attempt and returns false.
     */
    private boolean runWithRetry(Repeatable repeatable) throws Exception {
      for (int i = 0; i < RETRIES; i++) {
        if (i != 0) {
          LoggerFactory.getLogger("Filestore").info("FileStore retry #" + i, new Throwable("STACKTRACE"));
          Thread.sleep(WAIT_MS);
        }
        try {
          repeatable.exception = null;
          if (repeatable.run()) {
            return true;
          }
        } catch (Exception e) {
          repeatable.exception = e;
        }
      }

      if (repeatable.exception != null) {
        throw repeatable.exception;
      }

      return false;
    }
  }
  
  /**
   * Holds a lock over the whole range of the lock file for one transaction; closing the file
   * handle releases it.
   */
  private static class Lock implements Closeable {

    private static final String filestoreLogName = "filestore.log-" + new SimpleDateFormat("yyyy-MM-dd", Locale.ENGLISH).format(new Date());

    private final RandomAccessFile lockFileHandle;
    private FileLock lock;
    private final File debugLog;
    private static volatile boolean first = true;
    
    Lock(File lockFile, boolean shared) throws IOException {
      // Creates the parent directories so that opening the file in "rw" mode can create the lock
      // file.
      if (!lockFile.exists()){
        lockFile.getParentFile().mkdirs();
      }
      
      debugLog = new File(lockFile.getParentFile(), filestoreLogName);
    
      lockFileHandle = new RandomAccessFile(lockFile, "rw");
      try {
        debug("start lock shared=" + shared);
        LockWatcher lw = null;
        try {
          // Blocks until the lock is granted. A shared lock lets readers in other processes
          // proceed together, and the range 0 to Long.MAX_VALUE covers the file whatever its size.
          lock = lockFileHandle.getChannel().lock(0, Long.MAX_VALUE, shared);
        } finally {
          if (lw != null) {
            lw.stop();
          }
        }
        debug("done lock", true);
      } catch (IOException e) {
        lockFileHandle.close();
        throw e;
      }
    }

    /**
     * A FileLock cannot be upgraded in place, so it is released and an exclusive lock is
     * requested. Another process may take the lock in between, which is why runTransaction calls
     * update again afterwards.
     */
    void makeExclusive() throws java.io.IOException {
      if (lock.isShared()) {
        lock.release();
        debug("start make exclusive");
        lock = lockFileHandle.getChannel().lock(0, Long.MAX_VALUE, false);
        debug("done make exclusive");
      }
    }

    /**
     * Closing the file also releases the lock on its channel, so the lock is not released
     * separately.
     */
    public void close() throws IOException {
      debug("close");
      lockFileHandle.close();
      debug("done close");
    }

    // empty method to force class initialization
    static void ensureClassInitialized() {}
    
    static class IdHolder {
      static final String id = PIDHolder.ID;
    }
    
    private void debug(String s) {
      debug(s, false);
    }
    
    class LockWatcher implements Runnable {

      final Thread thread = new Thread(this, "rebel-fs-watch");

      LockWatcher() {
        thread.setDaemon(true);
        AccessController.doPrivileged(new PrivilegedAction<Void>() {
          @Override
          public Void run() {
            thread.start();
            return null;
          }
        });
      }

      @Override
      public void run() {
        try {
          while (true) {
            Thread.sleep(5000);
            ProcessBuilder pb = new ProcessBuilder("lslocks");
            pb.redirectErrorStream(true);
            Process p = pb.start();
            StringBuilder sb = new StringBuilder();

            BufferedReader reader = new BufferedReader(new InputStreamReader(new BufferedInputStream(p.getInputStream())));

            String line = null;
            while ((line = reader.readLine()) != null) {
              sb.append(line).append("\n");
            }

            debug("waiting for lock, lslocks output is\n" + sb.toString());
          }
        } catch (IOException ioe) {
          // ignore
        } catch (InterruptedException e) {
         // ignore
        }
      }
      
      void stop() {
        thread.interrupt();
      }

    }
    
    public static List<String> getVmArguments() {
      List<String> lst;
      try {
        Class<?> vm = Class.forName("com.ibm.oti.vm.VM");
        Method getVMArgs = vm.getDeclaredMethod("getVMArgs");
        String[] args = (String[]) getVMArgs.invoke(null);
        lst = Arrays.asList(args);
      } catch (Exception ignored) {
        lst = AccessController.doPrivileged(new PrivilegedAction<List<String>>() {
          @Override
          public List<String> run() {
            RuntimeMXBean rmBean = ManagementFactory.getRuntimeMXBean();
            return rmBean.getInputArguments();
          }
        });
      }

      ArrayList<String> vmArgs = new ArrayList<String>();
      StringBuilder prev = new StringBuilder();
      for (String s : lst) {
        if (s.startsWith("-")) {
          if (prev.length() > 0) {
            vmArgs.add(prev.toString());
          }
          prev = new StringBuilder(s);
        } else {
          prev.append(' ').append(s);
        }
      }
      if (prev.length() > 0) {
        vmArgs.add(prev.toString());
      }
      return vmArgs;
    }

    private void debug(String s, boolean stack) {
    }
  }
}
