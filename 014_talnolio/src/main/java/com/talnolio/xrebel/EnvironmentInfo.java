/*
 * Gathers diagnostic data as nested string-keyed maps: build and latest-release details, the
 * user's IDE, JVM and server, and the state of hosted settings. Each public method builds fresh
 * HashMaps on every call from the injected runtime, update checker, configuration and server info,
 * plus JVM system properties. Values can be null where a property is unset or blank. The class is
 * a Guice singleton.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.conf.RebelConfiguration;

import java.util.HashMap;
import java.util.Map;

@Singleton
public class EnvironmentInfo {

    /**
     * Taken from the shared detector instance rather than injected.
     */
    private final JRebelDetector jrebelDetector = JRebelDetector.INSTANCE;
    private final XRebelRuntime runtime;
    private final UpdateChecker updateChecker;
    private final RebelConfiguration configuration;
    private final ServerInfo serverInfo;

    @Inject
    public EnvironmentInfo(XRebelRuntime runtime, UpdateChecker updateChecker, RebelConfiguration configuration, ServerInfo serverInfo) {
        this.runtime = runtime;
        this.updateChecker = updateChecker;
        this.configuration = configuration;
        this.serverInfo = serverInfo;
    }

    /* Info about the currently running version. */
    public Map<String, Object> getBuildInfo() {
        Map<String, Object> buildInfo = new HashMap<>();
        buildInfo.put("buildTime", runtime.getBuildTime());
        buildInfo.put("latestBuildTime", updateChecker.getLatestBuildTime());
        buildInfo.put("latestVersion", updateChecker.getLatestVersion());
        buildInfo.put("version", runtime.getVersion());
        return buildInfo;
    }

    /* Info about the user's environment. */
    public Map<String, Object> getEnvironment() {
        Map<String, Object> environment = new HashMap<>();
        environment.put("jrebelPresent", jrebelDetector.isPresent());
        environment.put("ide", getIdeDetails());
        environment.put("jvm", getJvmDetails());
        environment.put("server", getServerDetails());
        return environment;
    }

    /* Info about the current state of hosted settings. */
    public Map<String, Object> getHostedInfo() {
        Map<String, Object> hostedInfo = new HashMap<>();
        hostedInfo.put("hostedSettingsLoaded", updateChecker.isHostedSettingsLoaded());
        hostedInfo.put("latestVersionDownloadUrl", updateChecker.getLatestVersionDownloadUrl());
        hostedInfo.put("sharedUsage", configuration.sharedUsage);
        return hostedInfo;
    }

    private Map<String, Object> getIdeDetails() {
        Map<String, Object> ide = new HashMap<>();
        ide.put("installId", configuration.ideProperties.get("ide-install-id"));
        ide.put("name", configuration.ideProperties.get("ide-name"));
        ide.put("product", configuration.ideProperties.get("ide-product"));
        ide.put("pluginVersion", configuration.ideProperties.get("ide-plugin-version"));
        ide.put("version", configuration.ideProperties.get("ide-version"));
        return ide;
    }

    private Map<String, Object> getJvmDetails() {
        Map<String, Object> jvm = new HashMap<>();
        jvm.put("arch", firstProperty("os.arch"));
        jvm.put("maxMemory", getMaxMemoryMb());
        jvm.put("name", getJavaVmName());
        jvm.put("vendor", getJavaVendor());
        jvm.put("version", getJavaVersion());
        return jvm;
    }

    private Map<String, Object> getServerDetails() {
        Map<String, Object> server = new HashMap<>();
        server.put("name", serverInfo.getServerName());
        server.put("version", serverInfo.getServerVersion());
        return server;
    }

    private String getJavaVersion() {
        try {
            // An older JVM reports java.version as 1.8.0_292, which fails parseInt and drops to
            // the fallback chain; a plain 17 parses and selects the longer java.runtime.version. A
            // dotted 11.0.2 also fails parsing, and a missing property makes parseInt(null) throw
            // the same exception.
            if (Integer.parseInt(firstProperty("java.version")) >= 9) {
                return firstProperty("java.runtime.version");
            }
        } catch (NumberFormatException ex) {}
        return firstProperty("java.version", "java.runtime.version", "java.fullversion");
    }

    private String getJavaVendor() {
        return firstProperty("java.vendor", "java.vm.vendor");
    }

    private String getJavaVmName() {
        return firstProperty("java.vm.name");
    }

    /* Try getting a system property given variable-length sequence of potential names. */
    private String firstProperty(String... names) {
        for (String name: names) {
            String value = System.getProperty(name);
            if (value != null && value.trim().length() > 0) {
                return value;
            }
        }
        return null;
    }

    private String getMaxMemoryMb() {
        // Integer division truncates to whole mebibytes: 4294967296 bytes gives 4096, and 1572863
        // bytes gives 1.
        return String.valueOf(Runtime.getRuntime().maxMemory() / 1024 / 1024);
    }
}
