/*
 * Runs one daemon thread that drains LogQueue into the log file. start builds the only instance,
 * whose constructor opens (and optionally locks) the file and writes the LogHeader header. In
 * detailed mode it also writes an RSA-wrapped random symmetric key as a base64 chunk, then a
 * startup line. run then loops for ever: messages pass if forced or if their level is enabled, and
 * class dumps pass if forced or if the class matches the filters. Plain messages are written as
 * text lines; encrypted messages and dumps go through the symmetric cipher and are written as
 * base64 chunks between marker lines.
 */
package com.talnolio.xrebel.logging;

import com.talnolio.xrebel.CipherFactory;
import com.talnolio.xrebel.RsaPublicKeyProvider;
import com.talnolio.xrebel.PerformanceSettings;
import com.talnolio.xrebel.StreamUtils;
import com.talnolio.xrebel.StringUtils;
import com.talnolio.xrebel.bundled.org.apache.commons.codec.binary.Base64;
import com.talnolio.xrebel.bundled.org.bouncycastle.crypto.AsymmetricBlockCipher;
import com.talnolio.xrebel.bundled.org.bouncycastle.crypto.InvalidCipherTextException;
import com.talnolio.xrebel.bundled.org.bouncycastle.crypto.encodings.PKCS1Encoding;
import com.talnolio.xrebel.bundled.org.bouncycastle.crypto.engines.RSAEngine;
import com.talnolio.xrebel.conf.LogStreams;
import com.talnolio.xrebel.logging.LogQueue.DumpEntry;
import com.talnolio.xrebel.logging.LogQueue.LogEntry;
import com.talnolio.xrebel.logging.LogQueue.MessageEntry;
import com.talnolio.xrebel.sdk.ProductInfo;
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

import static com.talnolio.xrebel.logging.LogQueue.takeEntry;
import static com.talnolio.xrebel.logging.ThrowableFormatter.formatThrowable;

public final class LogWriterThread extends Thread {

	private static final String LINE_SEPARATOR = System.getProperty("line.separator");
	private static final String chunkHeader = "-------- CHUNK HEADER --------" + LINE_SEPARATOR;
	private static final String base64ChunkHeader = "-------- BASE64 CHUNK --------" + LINE_SEPARATOR;
	private static final String eofBase64Chunk = "-------- EOF BASE64 CHUNK --------" + LINE_SEPARATOR;

	// shared status
	private static long lastActivityMillis = Long.MAX_VALUE;

	/**
	 * Used only by writeEntry, which runs on the constructing thread for the startup line and
	 * afterwards only on this thread.
	 */
	private final DateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.ENGLISH);
	private final PerformanceSettings config;
	private final String logPath;

	private static LogWriterThread instance;
	private Writer writer = null;
	private CipherFactory.SymmetricCipher encryptor = null;
	private final PrintStream errStream;
	private final PrintStream traceStream;
	private File logFile;
	private FileLock lock;
	private LogHeader chunkStream;
	private LogFile dumper;

	/**
	 * A second call throws IllegalStateException. Returns the file actually opened, which can be a
	 * numbered variant when locking found the base name busy. A non-null testWriter skips opening
	 * any file.
	 */
	public static synchronized File start(LogStreams output, PerformanceSettings config, Writer testWriter) throws IOException {
		// prevent running multiple loggers
		if (instance != null) {
			throw new IllegalStateException("Logger thread already running.");
		}
		instance = new LogWriterThread(output, config, testWriter);
		// The file is already open and its header written by the constructor before the thread
		// begins draining the queue.
		instance.start();
		return instance.logFile;
	}

	public static long getLastActivity() {
		return lastActivityMillis;
	}

	public static void touchActivity() {
		if (instance != null && instance.config != null && instance.config.trackActivity) {
			lastActivityMillis = System.currentTimeMillis();
		}
	}

	@Override
	public void run() {
		// Never exits; setDaemon(true) keeps this loop from holding the JVM open.
		while (true) {
			LogEntry entry = null;
			try {
				entry = takeEntry();
				touchActivity();
			} catch (InterruptedException e) {
				// do not bother
			}
			// After an interrupt, entry is still null, so neither branch matches and the loop
			// takes again.
			if (entry instanceof MessageEntry) {
				MessageEntry msgEntry = (MessageEntry) entry;
				if (msgEntry.forceLog || XRebelLog.isLevelEnabled(msgEntry.level)) {
					// The tag joins timestamp and category, e.g. timestamp 1234 with category
					// "boot" gives "1234/boot".
					writeEntry(msgEntry.timestamp + "/" + msgEntry.category,
							msgEntry.message,
							msgEntry.context,
							msgEntry.encrypt,
							XRebelLog.getLevelName(msgEntry.level));
				}
			} else if (entry instanceof DumpEntry) {
				DumpEntry dump = (DumpEntry) entry;
				// Class names are compared in slash form, matching the filters XRebelLog builds
				// from dotted input.
				if (dump.forceDump || XRebelLog.isClassIncluded(dump.className)) {
					writeClassDump(dump.className, dump.bytes);
				}
			}
		}
	}

	private LogWriterThread(LogStreams logOut, PerformanceSettings config, Writer testWriter) throws IOException {
		super("rebel-logger");
		this.config = config;
		logPath = config.logPathTemplate;
		setDaemon(true);
		// Notices go to the output's out stream and stack traces to its err stream.
		errStream = logOut.getOutStream();
		traceStream = logOut.getErrStream();
		if (testWriter == null) { // no writer supplied, open the log file
			openLogFile(logOut, config);
		} else {
			logFile = logOut.getLogFile();
			writer = testWriter;
		}
		chunkStream = new LogHeader();
		// The dump writer gets the resolved file and shares the same LogHeader instance.
		dumper = new LogFile(logFile, chunkStream);
		// Needs writer to be set, so the file must be opened (or the test writer taken) first.
		initOutput();
		logStartup();
	}

	private void logStartup() {
		String msg = String.format("Started logging for %s %s, build %s (%s)",
				ProductInfo.getProductName(),
				ProductInfo.getVersion(),
				ProductInfo.getBuildTimestamp(),
				ProductInfo.getBuildId());
		writeEntry(null,
				msg,
				null,
				false,
				XRebelLog.getLevelName(XRebelLog.LOG_LEVEL_INFO));
	}

	private void openLogFile(LogStreams output, PerformanceSettings config) throws IOException {
		File f = resolveLogFile(output);
		final int timeout = 10;
		FileOutputStream logOut = null;
		FileOutputStream lockOut = null;
		if (config.lockFile) {
			// Allows ten attempts: the base name, then name-1 through name-9. After the last
			// failure the loop ends with no lock.
			int tryCount = timeout;
			logFile = f;
			String name = logFile.getName();
			File lockDir = new File(logFile.getParentFile(), ".locks");
			if (!lockDir.exists() && !lockDir.mkdir()) {
				throw new IllegalStateException("Unable to create directory: " + lockDir);
			}
			while (tryCount-- > 0) {
				try {
					logOut = new FileOutputStream(logFile, true);
					File lockFile = new File(lockDir, logFile.getName() + ".lock");
					lockOut = new FileOutputStream(lockFile);
					lock = lockOut.getChannel().tryLock();
					if (lock != null) {
						// start the locked log file empty
						logOut.getChannel().truncate(0L);
						break;
					}
					// file is locked
					if (!XRebelLog.isConsoleEnabled()) {
						errStream.println(XRebelLog.prefix + "Log file " + logFile + " is locked.");
					}
				} catch (Exception e) {
					// streams and channels unchanged, next try
					if (!XRebelLog.isConsoleEnabled()) {
						errStream.println(XRebelLog.prefix + "Failed to lock: " + logFile
								+ " reason " + e);
					}
				}
				// Reached only after a failed attempt, since success breaks out; both streams are
				// closed before the next name is tried.
				StreamUtils.closeQuietly(logOut);
				StreamUtils.closeQuietly(lockOut);
				// Always numbers the original base name, e.g. "xrebel.log" on the second attempt
				// becomes "xrebel-1.log".
				logFile = new File(logFile.getParentFile(), numberedName(name, timeout - tryCount));
			}
		}
		// Reached when locking is off or all ten attempts failed. Falls back to the resolved file
		// without a lock, appending or truncating according to config.append.
		if (lock == null) {
			logFile = f;
			logOut = new FileOutputStream(logFile, config.append);
		}
		writer = Streams.toWriter(logOut);
	}

	/**
	 * Example: "xrebel.log" with i=2 gives "xrebel-2.log". A name without a dot gets the number
	 * appended at the end.
	 */
	private String numberedName(String name, int i) {
		// Uses the last dot only, so "a.tar.gz" with i=2 gives "a.tar-2.gz".
		int dotIndex = name.lastIndexOf('.');
		if (dotIndex < 0) {
			return name + "-" + i;
		}
		return name.substring(0, dotIndex) + "-" + i + name.substring(dotIndex);
	}

	private File resolveConfiguredPath() {
		// replaces the {time} placeholder with the current time in millis
		if (logPath == null) return null;
		String file = logPath;
		String timestamp = "{time}";
		if (file.indexOf(timestamp) != -1) {
			// Replaces every occurrence with the same value, e.g. "log-{time}.txt" at 1234 ms
			// gives "log-1234.txt".
			file = file.replace(timestamp, Long.toString(System.currentTimeMillis()));
		}
		return new File(file);
	}

	/**
	 * Uses the configured path unless it is absent or names a directory, in which case the
	 * output's default file is used. If a configured file cannot be created, the default is tried;
	 * a failure on the default itself is rethrown.
	 */
	private File resolveLogFile(LogStreams output) throws IOException {
		File file = resolveConfiguredPath();
		File defaultFile = null;
		if (file != null) {
			try {
				// If canonicalisation fails, the path is kept as written.
				file = file.getCanonicalFile();
			} catch (IOException e) {
				// ignore
			}
		}
		defaultFile = output.getLogFile();
		if (file == null || file.isDirectory()) {
			file = defaultFile;
		}
		try {
			ensureFileExists(file);
		} catch (IOException e) {
			if (defaultFile.equals(file)) {
				throw e;
			}
			errStream.println(XRebelLog.prefix + "Could not log to file: " + file + ", trying default");
			file = ensureFileExists(output.getLogFile());
		}
		return file;
	}

	/**
	 * Creates the file if it is missing. createNewFile returning false is treated like an I/O
	 * failure, reported on errStream and rethrown.
	 */
	private File ensureFileExists(File file) throws IOException {
		try {
			if (!file.exists()) {
				if (!file.createNewFile()) {
					throw new IOException("New file could not be created");
				}
			}
			return file;
		} catch (IOException e) {
			errStream.println(XRebelLog.prefix + "Could not create log file: " + file + " (" + e.getMessage() + ")");
			throw e;
		}
	}

	/**
	 * The header always comes first. In detailed mode a random symmetric key is made once,
	 * encrypted with the RSA public key and written as a base64 chunk ahead of any encrypted
	 * entries.
	 */
	private void initOutput() throws IOException {
		chunkStream.writeHeader(writer);
		if (XRebelLog.isDetailed()) {
			if (encryptor == null) {
				encryptor = CipherFactory.createRandomEncryptor();
			}
			writeBase64Chunk(rsaEncrypt(encryptor.getKey()));
		}
	}

	/**
	 * Builds "<time> <level> [context] [tag] message". The context bracket appears only when
	 * context is non-null. The tag bracket appears once XRebelLog.init has run, left empty when
	 * tag is null. Every failure is caught here, so a bad entry never stops the writer thread.
	 */
	private void writeEntry(String tag, String message, String context, boolean encrypt, String level) {
		try {
			StringBuffer buffer = new StringBuffer();
			buffer.append(dateFormat.format(new Date())).append(" ");
			buffer.append(level).append(" ");
			if (context != null) {
				buffer.append('[').append(context).append("] ");
			}
			if (XRebelLog.isInitialized()) {
				buffer.append('[');
				if (tag != null) {
					buffer.append(tag);
				}
				buffer.append("] ");
			}
			buffer.append(message);
			message = buffer.toString();
			if (encrypt) {
				if (encryptor == null) {
					// The recursive call passes encrypt=false, so it cannot recurse again; it logs
					// a placeholder instead of the message.
					writeEntry(tag, "Skipped encrypted message, no cipher set.", context, false, level);
				} else {
					// The whole formatted line, timestamp included, is encrypted into one chunk.
					writeBase64Chunk(encryptor.process(Strings.toBytes(message)));
				}
			} else {
				Writer out = writer;
				try {
					out.write(message);
					out.write(LINE_SEPARATOR);
				} finally {
					// Flushes even when a write throws, so earlier lines reach the file.
					out.flush();
				}
				if (XRebelLog.isEchoEnabled()) {
					// Echo copies each line of a multi-line message to errStream, each line
					// prefixed.
					String[] messages = StringUtils.splitLines(message, LINE_SEPARATOR);
					for (String m : messages) {
						errStream.println(XRebelLog.prefix + m);
					}
				}
			}
		} catch (Throwable e) {
			errStream.println(XRebelLog.prefix + "Unable to write log entry. See exception. This is not fatal.");
			traceStream.print(formatThrowable(e));
		}
	}

	/**
	 * Writes a DEBUG text line naming the class, then a chunk named "<className>.class" holding
	 * the bytes.
	 */
	private void writeClassDump(String className, byte[] bytes) {
		String level = XRebelLog.getLevelName(XRebelLog.LOG_LEVEL_DEBUG);
		writeEntry(null, "Dumping class '" + className + "'", null, false, level);
		writeDumpChunk(className + ".class", bytes);
	}

	private void writeDumpChunk(String name, byte[] bytes) {
		try {
			Writer out = writer;
			out.write(chunkHeader);
			out.write("NAME ");
			out.write(name);
			out.write(LINE_SEPARATOR);
			writeBase64Chunk(encryptor.process(bytes));
		} catch (Throwable e) {
			errStream.println(XRebelLog.prefix + "Unable to write log entry. See exception. This is not fatal.");
			traceStream.print(formatThrowable(e));
		}
	}

	/**
	 * Framing: blank line, header marker, base64 text, EOF marker, blank line. A failure while
	 * flushing is only printed, so any write exception still reaches the caller.
	 */
	private void writeBase64Chunk(byte[] data) throws IOException {
		try {
			Writer out = writer;
			out.write(LINE_SEPARATOR);
			out.write(base64ChunkHeader);
			out.write(Base64.encodeBase64String(data));
			out.write(eofBase64Chunk);
			out.write(LINE_SEPARATOR);
		} finally {
			try {
				writer.flush();
			} catch (Throwable e) {
				traceStream.print(formatThrowable(e));
			}
		}
	}

	private synchronized LogFile getDumper() {
		return dumper;
	}

	/**
	 * Returns null until start has created the instance.
	 */
	public static synchronized LogFile getCurrentDumper() {
		if (instance != null) {
			return instance.getDumper();
		}
		return null;
	}

	/**
	 * Encrypts one PKCS#1-padded RSA block with the provider's public key, so input longer than
	 * the key's modulus size minus 11 bytes cannot be processed. InvalidCipherTextException is
	 * rethrown unchecked.
	 */
	private static byte[] rsaEncrypt(byte[] inBytes) throws IOException {
		// RSA with PKCS#1 padding
		AsymmetricBlockCipher cipher = new PKCS1Encoding(new RSAEngine());
		cipher.init(true, RsaPublicKeyProvider.getPublicKey());
		try {
			return cipher.processBlock(inBytes, 0, inBytes.length);
		} catch (InvalidCipherTextException e) {
			throw new RuntimeException(e);
		}
	}
}
