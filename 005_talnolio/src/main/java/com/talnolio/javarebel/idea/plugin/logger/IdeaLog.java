package com.talnolio.javarebel.idea.plugin.logger;

import java.io.File;
import java.io.IOException;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.config.LogLevel;

/**
 * The plug-in's log file: jrebel-idea.log in the configured log folder, at the configured level,
 * for the plug-in's and the client libraries' loggers. Set up once.
 */
public class IdeaLog {

  static final String FILE_NAME = "jrebel-idea.log";
  private static final String[] LOGGERS = {"com.talnolio", "org.zeroturnaround"};
  private static boolean initialized;

  public static synchronized void init() {
    if (initialized) {
      return;
    }
    // Set before the handler is opened, so a failed attempt is not retried on later calls.
    initialized = true;
    JRebelConfiguration conf = JRebelConfiguration.getDefault();
    File dir = new File(conf.getLogDir());
    // The mkdirs result is ignored. If the folder is missing, FileHandler throws and the warning
    // below is logged.
    dir.mkdirs();
    try {
      // Keeps up to 2 files of 10 MiB (10,485,760 bytes) each and appends across IDE restarts. The
      // pattern has no %g, so FileHandler adds the generation number at the end: jrebel-idea.log.0
      // and jrebel-idea.log.1.
      FileHandler handler = new FileHandler(new File(dir, FILE_NAME).getPath(), 10 * 1024 * 1024, 2, true);
      handler.setFormatter(new SimpleFormatter());
      Level level = toLevel(conf.logLevel().getValue());
      handler.setLevel(level);
      for (String name : LOGGERS) {
        Logger logger = Logger.getLogger(name);
        // The loggers get the level as well as the handler, so records below it are dropped before
        // reaching any handler.
        logger.setLevel(level);
        logger.addHandler(handler);
      }
    } catch (IOException e) {
      Logger.getLogger(IdeaLog.class.getName()).log(Level.WARNING, "Cannot write " + FILE_NAME + " in " + dir, e);
    }
  }

  private static Level toLevel(LogLevel level) {
    switch (level) {
      case ERROR:
        return Level.SEVERE;
      case WARN:
        return Level.WARNING;
      case DEBUG:
        return Level.FINE;
      case TRACE:
        return Level.FINEST;
      default:
        // INFO and any other level map to INFO.
        return Level.INFO;
    }
  }
}
