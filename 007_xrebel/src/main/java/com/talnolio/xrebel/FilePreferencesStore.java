package com.talnolio.xrebel;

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
import java.util.HashMap;
import java.util.Map;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Purpose of this class is to persist the local preference settings.
 *
 * Implementation has a couple of flaws:
 * 1. JVM failure that occurs in the middle of file write operation
 * This may lead to partial loss of data (see revert implementation)
 * 2. Data loss due to overwriting in the presence of multiple threads/processes
 */
public class FilePreferencesStore {

    private static final Logger log = LoggerFactory.getLogger("Preferences");

    public static final Charset charset = com.talnolio.xrebel.bundled.com.google.common.base.Charsets.UTF_8;

    private final File file;
    /**
     * Replaced as a whole on reload, and only touched under the instance lock.
     */
    private volatile Map<String, byte[]> entries = new HashMap<String, byte[]>();
    private volatile long lastModifiedSeen = 0L;
    private volatile RandomAccessFile randomAccessFile;

    public FilePreferencesStore(File file) {
        this.file = file;
    }

    /**
     * Every call opens, locks and closes the file, so changes written by other processes are
     * picked up.
     */
    public synchronized byte[] getPreference(String key) {
        try {
            openAndLock();
            reloadIfModified();
            return entries.get(key);
        } finally {
            closeFile();
        }
    }

    public synchronized void putPreference(String key, byte[] value) {
        try {
            openAndLock();
            reloadIfModified();
            entries.put(key, value);
            flushToFile();
        } finally {
            closeFile();
        }
    }

    public synchronized void applyUpdate(PreferencesStoreUpdater updater) {
        try {
            openAndLock();
            reloadIfModified();
            updater.apply(entries);
            flushToFile();
        } finally {
            closeFile();
        }
    }

    private void openAndLock() {
        try {
            // create the file if it does not exist yet
            if (!file.exists()) {
                //noinspection ResultOfMethodCallIgnored
                file.getParentFile().mkdirs();
                //noinspection ResultOfMethodCallIgnored
                file.createNewFile();
            }
            randomAccessFile = new RandomAccessFile(file, "rw");
            // spin until the lock is acquired
            for (;;) {
                try {
                    // Blocks until other processes release the lock. OverlappingFileLockException
                    // means another channel in this JVM holds it, so the loop yields and tries
                    // again.
                    randomAccessFile.getChannel().lock();
                } catch (OverlappingFileLockException e) {
                    Thread.yield();
                    continue;
                }
                break;
            }
            // An empty file means no entries, even if the timestamp check below does not trigger a
            // reload.
            if (randomAccessFile.length() == 0L) {
                // an empty file means there are no entries
                entries.clear();
            }
        } catch (IOException e) {
            throw new XRebelFatalException(e);
        }
    }

    private void closeFile() {
        StreamUtils.closeQuietly(randomAccessFile);
        randomAccessFile = null;
    }

    private void reloadIfModified() {
        // Reload depends only on the timestamp; lastModifiedSeen starts at 0, so the first access
        // always reads the file.
        if (file.lastModified() > lastModifiedSeen) {
            try {
                byte[] buf = new byte[(int) randomAccessFile.length()];
                randomAccessFile.readFully(buf);
                entries = deserialize(buf);
                lastModifiedSeen = file.lastModified();
            } catch (IOException e) {
                throw new XRebelFatalException(e);
            }
        }
    }

    private void flushToFile() {
        try {
            byte[] serialized = serialize(this.entries);
            // The file is truncated to the new length first, so no leftover tail of a longer
            // earlier write remains.
            randomAccessFile.setLength(serialized.length);
            randomAccessFile.seek(0);
            randomAccessFile.write(serialized);
            // and ensure that the timestamp will change for the next checks
            file.setLastModified(file.lastModified() + 1000L);
            // let's also set it in our records so we don't read it again
            lastModifiedSeen = file.lastModified();
        } catch (IOException e) {
            throw new XRebelFatalException(e);
        }
    }

    /**
     * Lengths are 4-byte big-endian ints. Entries with null values are dropped, so putting null
     * removes a key.
     */
    private static byte[] serialize(Map<String, byte[]> entries) throws IOException {
        // the format is:
        //  { <key-length><key-bytes><value-length><value-bytes> }*
        // all of that compressed

        ByteBuffer intBuffer = ByteBuffer.allocate(4); // to store the int's statelessly
        ByteArrayOutputStream uncompressed = new ByteArrayOutputStream();
        for (Map.Entry<String, byte[]> e : entries.entrySet()) {
            if (e.getValue() == null) continue;
            byte[] k = e.getKey().getBytes(charset);
            intBuffer.clear();
            intBuffer.putInt(k.length);
            uncompressed.write(intBuffer.array());
            uncompressed.write(k);
            byte[] v = e.getValue();
            intBuffer.clear();
            intBuffer.putInt(v.length);
            uncompressed.write(intBuffer.array());
            uncompressed.write(v);
        }
        // With no entries the method returns an empty array rather than a compressed empty stream,
        // which matches the empty-file handling on read.
        if (uncompressed.size() == 0) {
            // nothing to store, so the file stays empty
            return new byte[0];
        }
        ByteArrayOutputStream compressed = new ByteArrayOutputStream();
        DeflaterOutputStream out = new DeflaterOutputStream(compressed);
        out.write(uncompressed.toByteArray());
        out.close();
        return compressed.toByteArray();
    }

    private Map<String, byte[]> deserialize(byte[] bytes) {
        Map<String, byte[]> result = new HashMap<String, byte[]>();
        if (bytes.length == 0) {
            return result; // most likely a freshly created file
        }
        try {
            InflaterInputStream decompressor = new InflaterInputStream(new ByteArrayInputStream(bytes));
            ByteArrayOutputStream unbufferedBytes = new ByteArrayOutputStream();
            StreamUtils.copy(decompressor, unbufferedBytes);
            ByteBuffer bb = ByteBuffer.wrap(unbufferedBytes.toByteArray());
            while (bb.hasRemaining()) {
                // Assumes the data is well formed; a truncated record throws
                // BufferUnderflowException, which the IOException handler does not catch.
                byte[] k = new byte[bb.getInt()];
                bb.get(k);
                byte[] v = new byte[bb.getInt()];
                bb.get(v);
                result.put(new String(k, charset), v);
            }
        } catch (IOException e) {
            // we simply rather start from scratch
            log.error("Failed to read file store", e);
            try {
                // truncate the file so that it can be written again
                // this will obviously lose some data
                randomAccessFile.setLength(0);
            } catch (IOException ioError) {
                log.error("Failed to revert file: ", ioError);
            }
        }
        return result;
    }
}
