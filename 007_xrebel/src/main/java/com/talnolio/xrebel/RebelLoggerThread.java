/*
 * Runs one daemon thread that drains LogQueue into a single log file. Message events become
 * timestamped text lines, while encrypted messages and class dumps become Base64 chunks enciphered
 * with a random DESede key. openLogger builds the only instance, whose constructor opens or locks
 * the file and writes the header and a startup line before the thread starts. In verbose mode the
 * header is followed by that key wrapped with an RSA public key, and the cipher created there is
 * what encrypted entries later rely on.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.apache.commons.codec.binary.Base64;
import com.talnolio.xrebel.bundled.org.bouncycastle.crypto.AsymmetricBlockCipher;
import com.talnolio.xrebel.bundled.org.bouncycastle.crypto.InvalidCipherTextException;
import com.talnolio.xrebel.bundled.org.bouncycastle.crypto.encodings.PKCS1Encoding;
import com.talnolio.xrebel.bundled.org.bouncycastle.crypto.engines.RSAEngine;
import com.talnolio.xrebel.conf.LogStreams;
import com.talnolio.xrebel.sdk.ProductInfo;
import com.talnolio.xrebel.sdk.logging.InternalLoggingConfiguration;
import com.talnolio.xrebel.sdk.logging.StackTracePrinter;
import com.talnolio.xrebel.sdk.util.Streams;
import com.talnolio.xrebel.sdk.util.Strings;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.Writer;
import java.nio.channels.FileLock;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public final class RebelLoggerThread extends Thread {

  private static final String lineSeparator = System.getProperty("line.separator");

  private static final String chunkHeaderMarker = "-------- CHUNK HEADER --------" + lineSeparator;

  private static final String base64ChunkMarker = "-------- BASE64 CHUNK --------" + lineSeparator;

  private static final String eofBase64ChunkMarker = "-------- EOF BASE64 CHUNK --------" + lineSeparator;

  // a timestamp of a last activity of the logger
  private static long lastActivityMillis = Long.MAX_VALUE;

  /**
   * SimpleDateFormat is not thread-safe, but only writeEntry uses it, which runs in the
   * constructor and afterwards on this thread alone.
   */
  private final DateFormat timestampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);

  /**
   * Set once by openLogger; a second openLogger call throws instead of replacing it.
   */
  private static RebelLoggerThread instance;

  private File logFile;

  private FileLock fileLock;

  private LogHeader logHeader;

  private LogFile logSink;

  private Writer writer = null;

  private CipherFactory.SymmetricCipher cipher = null;

  private final InternalLoggingConfiguration loggingConfiguration;

  private final String logFilePath;

  private final PrintStream errorStream;

  private final PrintStream stackTraceStream;

  /** Open the logging thread */
  public static synchronized File openLogger(LogStreams logConfig, InternalLoggingConfiguration loggingConfiguration, Writer wrt) throws IOException {
    if (instance != null) {
      throw new IllegalStateException("Logger thread already running.");
    }
    instance = new RebelLoggerThread(logConfig, loggingConfiguration, wrt);
    instance.start();

    return instance.logFile;
  }

  public static void markActivity() {
    // The timestamp moves only when the configuration's logStuckDetectHack flag is set; otherwise
    // it stays at Long.MAX_VALUE.
    if (instance != null && instance.loggingConfiguration != null && instance.loggingConfiguration.logStuckDetectHack) {
      lastActivityMillis = System.currentTimeMillis();
    }
  }

  @Override
  public void run() {
    // The loop never ends; the thread is a daemon, so it does not keep the JVM alive.
    for (;;) {
      LogQueue.LogEvent e = null;
      try {
        // An interrupt leaves e null, which matches neither branch below, so the loop simply waits
        // again.
        e = LogQueue.take();
        markActivity();
      } catch (InterruptedException ex) {
        // do nothing
      }
      if (e instanceof LogQueue.LogMessageEvent) {
        LogQueue.LogMessageEvent le = (LogQueue.LogMessageEvent) e;
        writeEntry(le.threadId + "/" + le.threadName, le.message, le.loggerName, le.rawStackTrace, LogSettings.levelName(le.level));
      } else if (e instanceof LogQueue.LogDataEvent) {
        LogQueue.LogDataEvent de = (LogQueue.LogDataEvent) e;
        // Compressed data is dumped regardless of the class filter.
        if (de.compressed || LogSettings.isLoggableClass(de.name)) {
          dumpClass(de.name, de.data);
        }
      }
    }
  }

  private RebelLoggerThread(LogStreams cfg, InternalLoggingConfiguration loggingConfiguration, Writer wrt) throws IOException {
    super("rebel-logger");
    this.loggingConfiguration = loggingConfiguration;
    this.logFilePath = loggingConfiguration.rebelLogfilePath;
    setDaemon(true);
    this.errorStream = cfg.getOutStream();
    this.stackTraceStream = cfg.getErrStream();
    // With no writer given, the file is opened here; otherwise the given writer is used and
    // logFile is just the default path from cfg.
    if (wrt == null) {
      openLogFile(cfg, loggingConfiguration);
    } else {
      this.logFile = cfg.getLogFile();
      this.writer = wrt;
    }
    logHeader = new LogHeader();
    logSink = new LogFile(logFile, logHeader);
    // The header has to come before any entry, since writing it is where the cipher for encrypted
    // entries is created.
    writeHeader();

    logStartup();
  }

  private void logStartup() {
    String msg = String.format("Started logging for %s %s, build %s (%s)", ProductInfo.getProductName(), ProductInfo.getVersion(), ProductInfo.getBuildTimestamp(), ProductInfo.getBuildId());
    writeEntry(null, msg, null, false, LogSettings.levelName(4));
  }

  private void openLogFile(LogStreams cfg, InternalLoggingConfiguration loggingConfiguration) throws IOException {
    File f = resolveLogFile(cfg);
    FileOutputStream out = null;
    FileOutputStream lockout = null;
    // With locking on, up to ten names are tried: the configured one, then name-1 to name-9. If
    // none can be locked, the fallback below reopens the configured file.
    if (loggingConfiguration.logLocking) {
      logFile = f;
      String filename = logFile.getName();

      // Locks are taken on separate files in a .locks directory beside the log, named after the
      // current candidate.
      File locks = new File(logFile.getParentFile(), ".locks");
      if (!locks.exists() && !locks.mkdir()) {
        throw new IllegalStateException("Unable to create directory: " + locks);
      }

      int roll = 0;
      while (roll < 10) {
        try {
          // The file is opened in append mode and truncated only after the lock is held, so a log
          // that another process is writing is not emptied.
          out = new FileOutputStream(logFile, true);
          lockout = new FileOutputStream(new File(locks, logFile.getName() + ".lock"));
          // tryLock returns null when another process holds the lock, and the loop moves on to the
          // next name.
          fileLock = lockout.getChannel().tryLock();
          if (fileLock != null) {
            out.getChannel().truncate(0);
            // Breaking out skips the closes below, keeping lockout open so the lock stays held.
            break;
          } else if (!LogSettings.isStdoutDisabled()) {
            errorStream.println(LogSettings.prefix + "Log file " + logFile + " is locked.");
          }
        } catch (Exception ex) {
          if (!LogSettings.isStdoutDisabled()) {
            errorStream.println(LogSettings.prefix + "Failed to lock: " + logFile + " reason " + ex);
          }
        }
        StreamUtils.closeQuietly(out);
        StreamUtils.closeQuietly(lockout);
        // On the third attempt roll is 2, and "app.log" becomes "app-2.log" in the same directory.
        logFile = new File(logFile.getParentFile(), rollFileName(filename, ++roll));
      }
    }
    // Reached when locking is off or all attempts failed; the configured file is then opened
    // without a lock, appending or truncating according to logAppending.
    if (fileLock == null) { // fallback
      logFile = f;
      out = new FileOutputStream(logFile, loggingConfiguration.logAppending);
    }

    writer = Streams.toWriter(out);
  }

  private String rollFileName(String filename, int roll) {
    // Without a dot in the name, the roll number is appended at the end.
    int idx = filename.lastIndexOf('.');
    if (idx < 0) {
      idx = filename.length();
    }
    // The roll goes before the last dot: "a.b.log" with roll 1 gives "a.b-1.log".
    return filename.substring(0, idx) + "-" + roll + filename.substring(idx);
  }

  private File resolvePath() {
    if (logFilePath == null) {
      return null;
    }
    String path = logFilePath;
    if (path.indexOf("{time}") != -1) {
      // Every "{time}" is replaced by the current epoch milliseconds.
      path = path.replace("{time}", Long.toString(System.currentTimeMillis()));
    }
    return new File(path);
  }

  private File resolveLogFile(LogStreams cfg) throws IOException {
    File f = resolvePath();
    if (f != null) {
      try {
        f = f.getCanonicalFile();
      } catch (IOException ex) {
        // do nothing
      }
    }

    File defaultFile = cfg.getLogFile();
    // A missing setting, or a path that names a directory, falls back to the default file from
    // cfg.
    if (f == null || f.isDirectory()) {
      f = defaultFile;
    }

    try {
      return ensureFileExists(f);
    } catch (IOException e) {
      // Only one fallback is tried; a failure on the default file itself propagates.
      if (defaultFile.equals(f)) {
        throw e;
      }
      errorStream.println(LogSettings.prefix + "Could not log to file: " + f + ", trying default");
      return ensureFileExists(cfg.getLogFile());
    }
  }

  private File ensureFileExists(File logFile) throws IOException {
    try {
      // The file is created up front, so an unusable path is reported and rethrown before any
      // stream is opened.
      if (!logFile.exists() && !logFile.createNewFile()) {
        throw new IOException("New file could not be created");
      }
      return logFile;
    } catch (IOException e) {
      errorStream.println(LogSettings.prefix + "Could not create log file: " + logFile + " (" + e.getMessage() + ")");
      throw e;
    }
  }

  private void writeHeader() throws IOException {
    logHeader.writeHeader(writer);
    if (LogSettings.isVerbose()) {
      // The key is generated at most once per instance and only in verbose mode; without it,
      // encrypted entries are replaced by a notice.
      if (cipher == null) {
        cipher = CipherFactory.createRandomEncryptor();
      }
      // The DESede key is written to the log only in RSA-encrypted form inside a Base64 chunk.
      writeBase64Chunk(encryptRsa(cipher.getKey()));
    }
  }

  /**
   * Append an entry of the log output. If message is encrypted, it is written as an encrypted Base64 chunk separated by start and end marker strings.
   */
  private void writeEntry(String thread, String message, String loggerName, boolean encrypted, String levelName) {
    // Plain lines look like "<timestamp> <level> [loggerName] [threadId/threadName] message". The
    // logger part is left out when loggerName is null. The thread brackets appear once LogSettings
    // is initialised, and are empty when thread is null.
    try {
      StringBuffer sb = new StringBuffer();
      sb.append(timestampFormat.format(new Date())).append(" ");
      sb.append(levelName).append(" ");
      if (loggerName != null) {
        sb.append('[').append(loggerName).append("] ");
      }

      if (LogSettings.isInitialized()) {
        sb.append('[');
        if (thread != null) {
          sb.append(thread);
        }
        sb.append("] ");
      }

      sb.append(message);
      String msg = sb.toString();

      // Encrypted entries are never echoed to the console; they are only written as chunks.
      if (encrypted) {
        if (cipher != null) {
          writeBase64Chunk(cipher.process(Strings.toBytes(msg)));
        } else {
          // The notice is written unencrypted, so this recursion goes only one level deep.
          writeEntry(thread, "Skipped encrypted message, no cipher set.", loggerName, false, levelName);
        }
      } else {
        Writer w = writer;
        try {
          w.write(msg);
          w.write(lineSeparator);
        } finally {
          // Flushing in finally pushes out whatever was written even when a write throws.
          w.flush();
        }
        if (LogSettings.isLogToConsole()) {
          // print each line separately, each with the prefix
          for (String txt : StringUtils.split(msg, lineSeparator)) {
            errorStream.println(LogSettings.prefix + txt);
          }
        }
      }
    } catch (Throwable t) {
      errorStream.println(LogSettings.prefix + "Unable to write log entry. See exception. This is not fatal.");
      stackTraceStream.print(StackTracePrinter.getStackTraceAsString(t));
    }
  }

  /**
   * Writes a plain notice entry, then the class bytes as an encrypted chunk named after the type
   * plus ".class".
   */
  private void dumpClass(String type, byte[] data) {
    String age = LogSettings.levelName(5);
    String thr = null;
    String ldr = null;
    writeEntry(thr, "Dumping class '" + type + "'", ldr, false, age);
    writeClassChunk(type + ".class", data);
  }

  private void writeClassChunk(String name, byte[] data) {
    try {
      Writer w = writer;
      w.write(chunkHeaderMarker);
      w.write("NAME ");
      w.write(name);
      w.write(lineSeparator);

      writeBase64Chunk(cipher.process(data));
    } catch (Throwable t) {
      errorStream.println(LogSettings.prefix + "Unable to write log entry. See exception. This is not fatal.");
      stackTraceStream.print(StackTracePrinter.getStackTraceAsString(t));
    }
  }

  /**
   * Each chunk is framed by a blank line, the start marker, the Base64 text, the end marker and
   * another blank line.
   */
  private void writeBase64Chunk(byte[] data) throws IOException {
    try {
      Writer w = writer;
      w.write(lineSeparator);
      w.write(base64ChunkMarker);
      w.write(Base64.encodeBase64String(data));
      w.write(eofBase64ChunkMarker);
      w.write(lineSeparator);
    } finally {
      try {
        // A flush failure is only printed, while an error from the writes above still propagates
        // to the caller.
        writer.flush();
      } catch (Throwable t) {
        stackTraceStream.print(StackTracePrinter.getStackTraceAsString(t));
      }
    }
  }

  private synchronized LogFile getLogSink() {
    return logSink;
  }

  public synchronized static LogFile getActiveLogSink() {
    if (instance != null) {
      return instance.getLogSink();
    }
    return null;
  }

  private static byte[] encryptRsa(byte[] input) throws IOException {
    RSAEngine rsa = new RSAEngine();
    // Applies PKCS#1 v1.5 padding around raw RSA, so the whole input must fit into one RSA block.
    AsymmetricBlockCipher pkcs1Cipher = new PKCS1Encoding(rsa);

    pkcs1Cipher.init(true, RsaPublicKeyHolder.getPublicKey());
    try {
      return pkcs1Cipher.processBlock(input, 0, input.length);
    } catch (InvalidCipherTextException e) {
      // Padding errors are rethrown unchecked, so callers see a RuntimeException rather than an
      // IOException.
      throw new RuntimeException(e);
    }
  }
}
