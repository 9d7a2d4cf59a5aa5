/*
 * Reads the custom profiling file and turns it into a ProfilingConfig, with fixed instances for a
 * missing or unreadable file. load runs loadConfig inside a PrivilegedAction. loadConfig reads the
 * whole file into memory once, so the same bytes feed both the debug log and the reader. Reader
 * warnings go to the console and the log, and buildEntries then folds class and method entries
 * into one ClassProfilingConfig per class name. Any exception along the way yields BAD_INSTANCE
 * instead of propagating.
 */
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

    public ProfilingConfig load() {
        return Privileged.runPrivileged(new PrivilegedAction<ProfilingConfig>() {
            public ProfilingConfig run() {
                return loadConfig();
            }
        });
    }

    private ProfilingConfig loadConfig() {
        try {
            // A missing path or a directory gives NO_INSTANCE rather than an error.
            if (configFile.isFile()) {
                FileInputStream fin = null;
                try {
                    fin = new FileInputStream(configFile);
                    byte[] data = IOUtils.toByteArray(fin);
                    LOG.debug("Found {} with the following content: {}", configFile.getAbsolutePath(), new String(data, "UTF-8"));
                    ProfilingConfigReader psc = new ProfilingConfigReader(new InputStreamReader(new ByteArrayInputStream(data), "UTF-8"));
                    ParsedConfig doc = psc.buildConfig();
                    for (String warning : doc.warnings) {
                        consoleLogger.showWarning(warning);
                        LOG.warn(warning);
                    }

                    Map<String, ClassProfilingConfig> mapping = buildEntries(doc);
                    LOG.debug("Read profiling config from {}", configFile);
                    // The config counts as empty only when all four collections are empty;
                    // warnings alone don't make it non-empty.
                    ConfigStatus state = mapping.isEmpty() && doc.rules.isEmpty() && doc.ignoredPatterns.isEmpty() && doc.ignoredNames.isEmpty() ? ConfigStatus.EMPTY_CONFIG : ConfigStatus.NON_EMPTY_CONFIG;
                    return new ProfilingConfig(state, mapping, doc.ignoredNames, doc.ignoredPatterns, doc.rules, doc.warnings.size(), doc.limits);
                } finally {
                    // An IOException from close reaches the outer catch and replaces even a fully
                    // parsed result with BAD_INSTANCE.
                    if (fin != null) {
                        fin.close();
                    }
                }
            } else {
                return ProfilingConfig.NO_INSTANCE;
            }
        } catch (Exception e) {
            consoleLogger.showError("Error loading custom profiling configuration. Custom profiling will be disabled.", e);
            LOG.error("Error loading custom profiling configuration. Custom profiling will be disabled.", e);
            return ProfilingConfig.BAD_INSTANCE;
        }
    }

    /**
     * All class entries are applied before any method entry. So if the file has class A with name
     * N and a method entry A.m, the result is a single config for A with default N and m in its
     * entries, whatever order the two appear in.
     */
    private Map<String, ClassProfilingConfig> buildEntries(ParsedConfig doc) {
        Map<String, ClassProfilingConfig> mapping = new HashMap<String, ClassProfilingConfig>();
        for (ParsedConfig.ClassEntry e : doc.classEntries) {
            String className = e.className;
            // a later 'class + no method' entry replaces the name of an existing config
            ClassProfilingConfig config = mapping.get(className);
            // A class entry always sets a present Optional wrapping whatever e.entryPoint holds,
            // whereas a class known only from method entries gets Optional.absent() below.
            Optional<OptionalEntryPointName> name = Optional.of(new OptionalEntryPointName(e.entryPoint));
            if (config == null) {
                mapping.put(className, new ClassProfilingConfig(name));
            } else {
                config.defaultEntry = name;
            }
        }
        for (ParsedConfig.MethodEntry e : doc.methodEntries) {
            String className = e.className;
            ClassProfilingConfig config = mapping.get(className);
            if (config == null) {
                config = new ClassProfilingConfig(Optional.<OptionalEntryPointName>absent());
                mapping.put(className, config);
            }
            // Method entries for one class collect in that class's entries, keyed by method name.
            config.entries.put(e.methodName, new OptionalEntryPointName(e.entryPoint));
        }
        return mapping;
    }

}
