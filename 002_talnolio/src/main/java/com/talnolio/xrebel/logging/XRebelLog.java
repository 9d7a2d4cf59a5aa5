/*
 * Holds process-wide logging settings as static state. init parses PerformanceSettings into a
 * global level, optional class-dump filters, console and echo flags, output streams, the message
 * prefix and per-path level overrides. The query methods read that state. Levels are ordered ints
 * from 0 (off) to 6 (trace), and a message passes when its level is at or below the configured
 * one.
 */
package com.talnolio.xrebel.logging;

import com.talnolio.xrebel.PerformanceSettings;
import com.talnolio.xrebel.StringUtils;
import com.talnolio.xrebel.conf.LogStreams;

import java.io.PrintStream;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

public class XRebelLog {

	public static final int LOG_LEVEL_ECHO = 1;
	public static final int LOG_LEVEL_ERROR = 2;
	public static final int LOG_LEVEL_WARN = 3;
	public static final int LOG_LEVEL_INFO = 4;
	public static final int LOG_LEVEL_DEBUG = 5;
	public static final int LOG_LEVEL_TRACE = 6;

	/**
	 * Indexed directly by level number. Names are padded to five characters so log columns line
	 * up; a level outside 0..6 makes getLevelName throw ArrayIndexOutOfBoundsException.
	 */
	private static final String[] LEVEL_NAMES;

	static {
		LEVEL_NAMES = new String[7];
		LEVEL_NAMES[0] = "";
		LEVEL_NAMES[1] = "ECHO ";
		LEVEL_NAMES[2] = "ERROR";
		LEVEL_NAMES[3] = "WARN ";
		LEVEL_NAMES[4] = "INFO ";
		LEVEL_NAMES[5] = "DEBUG";
		LEVEL_NAMES[6] = "TRACE";
	}

	private static int level;
	private static final Map<String, Integer> levelsByPrefix = new TreeMap<String, Integer>();
	private static boolean consoleEnabled;
	private static volatile boolean allClasses;
	private static String[] classFilters;
	private static boolean detailed;
	private static boolean initialized;
	private static boolean echo;

	private static PerformanceSettings config;
	private static PrintStream stdout = System.out;
	private static PrintStream stderr = System.err;
	public static String prefix = "XRebel: ";

	static void init(PerformanceSettings config, LogStreams logOutput) {
		XRebelLog.config = config;
		boolean all = false;
		String[] filters = null;
		// DEBUG is used when no logLevel is configured.
		int level = XRebelLog.LOG_LEVEL_DEBUG;
		initialized = true;
		String logLevel = config.logLevel;
		if (logLevel != null) {
			level = parseLevel(logLevel);
			// A value that is not a level name selects class dumping. "all" covers every
			// non-system class. Anything else is a comma list of prefixes with dots turned into
			// slashes, e.g. "com.foo,org.bar" gives "com/foo" and "org/bar". Either way the level
			// becomes INFO.
			if (level == -1) {
				if ("all".equals(logLevel)) {
					all = true;
				} else {
					filters = logLevel.replace('.', '/').split(",");
				}
				level = XRebelLog.LOG_LEVEL_INFO;
			}
		}
		// forceTrace overrides whatever logLevel chose.
		if (config.forceTrace) {
			level = XRebelLog.LOG_LEVEL_TRACE;
		}
		XRebelLog.level = level;
		XRebelLog.allClasses = all;
		XRebelLog.classFilters = filters;
		boolean isTraceLevel = isTraceLevel(XRebelLog.level);
		boolean logAllClasses = XRebelLog.allClasses || XRebelLog.classFilters != null;
		// Detailed mode makes LogWriterThread write a cipher key so that encrypted entries and
		// dumps can be produced.
		XRebelLog.detailed = isTraceLevel || logAllClasses;
		XRebelLog.consoleEnabled = !config.noConsole;
		XRebelLog.stdout = logOutput.getOutStream();
		XRebelLog.stderr = logOutput.getErrStream();
		XRebelLog.prefix = logOutput.getProductName() + ": ";
		XRebelLog.echo = config.echo;
		applyConfigLevels();
	}

	private static int parseLevel(String logLevel) {
		int level = -1;
		if ("false".equals(logLevel)) {
			level = 0;
		} else if ("echo".equals(logLevel)) {
			level = LOG_LEVEL_ECHO;
		} else if ("true".equals(logLevel)) {
			level = LOG_LEVEL_DEBUG;
		} else if ("error".equals(logLevel)) {
			level = LOG_LEVEL_ERROR;
		} else if ("warn".equals(logLevel)) {
			level = LOG_LEVEL_WARN;
		} else if ("info".equals(logLevel)) {
			level = LOG_LEVEL_INFO;
		} else if ("debug".equals(logLevel)) {
			level = LOG_LEVEL_DEBUG;
		} else if ("trace".equals(logLevel)) {
			level = LOG_LEVEL_TRACE;
		}
		return level;
	}

	public static boolean isLevelEnabled(int level) {
		// Higher numbers are more verbose: with the level at INFO (4), DEBUG (5) fails and WARN
		// (3) passes.
		return XRebelLog.level >= level;
	}

	public static boolean isLevelInRange(int level, int maxLevel) {

		return maxLevel >= level && level >= 0;
	}

	public static boolean isEnabled() {
		return level != 0;
	}

	/**
	 * These test the argument, not the configured level.
	 */
	public static boolean isErrorEnabled(int level) {
		return level >= LOG_LEVEL_ERROR;
	}

	public static boolean isWarnEnabled(int level) {
		return level >= LOG_LEVEL_WARN;
	}

	public static boolean isInfoEnabled(int level) {
		return level >= LOG_LEVEL_INFO;
	}

	public static boolean isDebugEnabled(int level) {
		return level >= LOG_LEVEL_DEBUG;
	}

	public static boolean isTraceLevel(int level) {
		return level == LOG_LEVEL_TRACE;
	}

	public static boolean isConsoleEnabled() {
		return consoleEnabled;
	}

	public static boolean isInitialized() {
		return initialized;
	}

	public static boolean isDetailed() {
		return detailed;
	}

	/**
	 * With "all", system classes are excluded. Filters match by plain prefix. With neither
	 * setting, nothing is included.
	 */
	public static boolean isClassIncluded(String className) {
		if (allClasses) {
			return !isSystemClass(className);
		} else if (classFilters != null) {
			for (String filter : classFilters) {
				if (className.startsWith(filter)) {
					return true;
				}
			}
		}
		return false;
	}

	public static String getLevelName(int level) {
		return LEVEL_NAMES[level];
	}

	/**
	 * The TreeMap iterates keys in sorted order, and every matching key overwrites level. Because
	 * a prefix sorts before its extensions, the longest match wins: for "com/foo/bar", "com/foo"
	 * comes after "com" and decides the level.
	 */
	public static int getLevelFor(String path) {
		int level = XRebelLog.level;
		if (!StringUtils.isBlank(path)) {
			String lowerCased = path.toLowerCase(Locale.ENGLISH);
			for (Map.Entry<String, Integer> e : levelsByPrefix.entrySet()) {
				if (lowerCased.startsWith(e.getKey())) {
					level = e.getValue();
				}
			}
		}
		return level;
	}

	private static boolean isSystemClass(String className) {
		// Expects slash-separated names, as the dump filters use.
		return className.equals("refl") ||
				className.startsWith("java") ||
				className.startsWith("javax") ||
				className.startsWith("sun") ||
				className.startsWith("org/zeroturnaround") ||
				className.startsWith("com/talnolio");
	}

	/**
	 * Registration order matters: a prefix listed under several levels keeps the last one put, so
	 * trace wins over off.
	 */
	private static void applyConfigLevels() {
		registerLevels(config.offPrefixes, 0);
		registerLevels(config.errorPrefixes, LOG_LEVEL_ERROR);
		registerLevels(config.warnPrefixes, LOG_LEVEL_WARN);
		registerLevels(config.infoPrefixes, LOG_LEVEL_INFO);
		registerLevels(config.debugPrefixes, LOG_LEVEL_DEBUG);
		registerLevels(config.tracePrefixes, LOG_LEVEL_TRACE);
	}

	private static void registerLevels(String namesEnum, int level) {
		if (namesEnum == null) return;
		// Names are lower-cased but not trimmed, and blank names are skipped.
		String[] names = namesEnum.split("\\,");
		for (String name : names) {
			if (StringUtils.isBlank(name)) continue;
			levelsByPrefix.put(name.toLowerCase(Locale.ENGLISH), level);
		}
	}

	public static PrintStream getErrStream() {
		return stderr;
	}

	public static PrintStream getOutStream() {
		return stdout;
	}

	public static boolean isEchoEnabled() {
		return echo;
	}
}
