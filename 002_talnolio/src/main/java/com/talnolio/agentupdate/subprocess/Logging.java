/*
 * Turns on debug-level logging for the update sub-process, writing to autoupdate.log in the
 * product's metadata directory.
 */
package com.talnolio.agentupdate.subprocess;

import com.talnolio.xrebel.ServerInfo;
import com.talnolio.xrebel.ProductBootstrap;
import com.talnolio.xrebel.bundled.org.slf4j.impl.StaticLoggerBinder;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.conf.MetadataDirectoryLocator;
import com.talnolio.xrebel.conf.PropertyConfig;
import com.talnolio.xrebel.PropertyMaps;
import com.talnolio.xrebel.ProductRuntime;
import com.talnolio.xrebel.sdk.XRebelRuntime;

import java.io.File;
import java.util.Map;

public class Logging {
  public static void configure() {
    XRebelRuntime runtime = new ProductRuntime();
    // The metadata directory serves both as the log file's parent and as the configuration's
    // directory.
    File metadata = new MetadataDirectoryLocator(runtime.unixname()).locateDirectory();
    Map properties = PropertyMaps.newHashMap();
    properties.put("xrebel.log", "debug");
    properties.put("xrebel.log.file", new File(metadata, "autoupdate.log").getAbsolutePath());
    RebelConfiguration conf = new RebelConfiguration(
        new PropertyConfig(properties),
        metadata
    );

    // Only the constructor's side effects matter; the instance is discarded.
    new ProductBootstrap(runtime, conf, ServerInfo.current()); // bootstrap must be invoked in order logging starts logging
    // Called for its side effect of initialising the bound logger factory, so later
    // LoggerFactory.getLogger calls in Launcher get a working logger.
    StaticLoggerBinder.getSingleton(); // always check if we have binder attached
  }
}
