package com.talnolio.xrebel.profilingconf;

import com.talnolio.xrebel.Privileged;
import com.talnolio.xrebel.bundled.com.google.common.base.Optional;
import com.talnolio.xrebel.bundled.org.apache.commons.io.IOUtils;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.logging.sdk.console.ConsoleLogger;
import com.talnolio.xrebel.logging.sdk.console.ConsoleLoggerImpl;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.security.PrivilegedAction;
import java.util.HashMap;
import java.util.Map;

public class ProfilingConfigLoader {
    private static final Logger LOG = LoggerFactory.getLogger("Custom Profiling");
    private static final ConsoleLogger consoleLogger = ConsoleLoggerImpl.getInstance();

    private final File configFile;

    public ProfilingConfigLoader(File configFile) {
        this.configFile = configFile;
    }

    /**
     * Reads the file inside a privileged action so file access runs with this code's permissions.
     */
    public ProfilingConfigSnapshot load() {
        return Privileged.runPrivileged(new PrivilegedAction<ProfilingConfigSnapshot>() {
            public ProfilingConfigSnapshot run() {
                return loadConfig();
            }
        });
    }

    /**
     * Never throws: a missing file gives NONE, and any parse or IO failure gives ERROR after
     * reporting it on console and in the log.
     */
    private ProfilingConfigSnapshot loadConfig() {
        try {
            if (configFile.isFile()) {
                FileInputStream fin = null;
                try {
                    fin = new FileInputStream(configFile);
                    byte[] data = IOUtils.toByteArray(fin);
                    // The bytes are read once and reused for both the debug log and the parser, so
                    // the file is opened only once.
                    LOG.debug("Found {} with the following content: {}", configFile.getAbsolutePath(), new String(data, "UTF-8"));
                    ProfilingConfigParser psc = new ProfilingConfigParser(new InputStreamReader(new ByteArrayInputStream(data), "UTF-8"));
                    ProfilingConfigDocument doc = psc.parse();
                    // Template warnings do not stop loading; they are shown and counted in the
                    // snapshot.
                    for (String warning : doc.warnings) {
                        consoleLogger.showWarning(warning);
                        LOG.warn(warning);
                    }

                    Map<String, EntryPointConfig> mapping = buildEntries(doc);
                    LOG.debug("Read profiling config from {}", configFile);
                    // The config counts as empty only when there are no class entries, no patterns
                    // and both whitelists are empty.
                    ConfigState state = mapping.isEmpty() && doc.entryPointPatterns.isEmpty() && doc.entryPointWhitelist.isEmpty() && doc.tracingWhitelist.isEmpty() ? ConfigState.EMPTY_CONFIG : ConfigState.NON_EMPTY_CONFIG;
                    return new ProfilingConfigSnapshot(state, mapping, doc.entryPointWhitelist, doc.entryPointPatterns, doc.tracingWhitelist, doc.warnings.size(), doc.counters);
                } finally {
                    if (fin != null) {
                        fin.close();
                    }
                }
            } else {
                return ProfilingConfigSnapshot.NONE;
            }
        } catch (Exception e) {
            consoleLogger.showError("Error loading custom profiling configuration. Custom profiling will be disabled.", e);
            LOG.error("Error loading custom profiling configuration. Custom profiling will be disabled.", e);
            return ProfilingConfigSnapshot.ERROR;
        }
    }

    /**
     * Class-level entries go in first, so method entries for the same class add to that config
     * instead of replacing it.
     */
    private Map<String, EntryPointConfig> buildEntries(ProfilingConfigDocument doc) {
        Map<String, EntryPointConfig> mapping = new HashMap<String, EntryPointConfig>();
        for (ProfilingConfigDocument.EntryPointDef e : doc.entryPoints) {
            String className = e.className;
            // a later 'class + no method' entry replaces the name of an existing config
            EntryPointConfig config = mapping.get(className);
            Optional<ProfilingValue> name = Optional.of(new ProfilingValue(e.name));
            if (config == null) {
                mapping.put(className, new EntryPointConfig(name));
            } else {
                config.name = name;
            }
        }
        for (ProfilingConfigDocument.MethodEntryDef e : doc.methodEntries) {
            String className = e.className;
            EntryPointConfig config = mapping.get(className);
            if (config == null) {
                // A class named only by method entries gets a config with no class-level name.
                config = new EntryPointConfig(Optional.<ProfilingValue>absent());
                mapping.put(className, config);
            }
            config.methods.put(e.methodName, new ProfilingValue(e.name));
        }
        return mapping;
    }

}
