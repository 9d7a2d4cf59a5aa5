package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Provides backend urls and versions from the hosted config
 *
 */
@Singleton
public class BackendUrlProvider {

    protected static final Logger LOG = LoggerFactory.getLogger("XRebel");

    private final RebelConfiguration configuration;

    /**
     * Atomic so reloadConfig can swap in a new source while other threads read the current one.
     */
    private final AtomicReference<ConfigSource2> configRef;

    /**
     * Concurrent map; entries here win over hosted values in getConfigValue.
     */
    private Map<String, String> overrides = new ConcurrentHashMap<String, String>();

    @Inject
    public BackendUrlProvider(RebelConfiguration configuration) {
        this.configRef = new AtomicReference<ConfigSource2>
                (createHostedConfig(configuration.hostedConfigUrl, configuration.hostedConfigTimeout));
        this.configuration = configuration;
    }

    private static ConfigSource2 createHostedConfig(final String url, int timeout) {
        try {
            URL u = new URL(url);
            return new HostedConfigSource(u, timeout);
        } catch (MalformedURLException e) {
            // A bad URL falls back to the empty source, so getters return their defaults or null.
            return ConfigSource2.EMPTY;
        }
    }

    /**
     * Get the online activation url
     * @return the online activation url
     */
    public String getOnlineActivationUrl() {
        String result = getConfigValue("Online-Activation-URL");
        if (result != null) {
            return result;
        }
        return "https://headless.vendor.example/public/api/registrations/add-evaluation.php";
    }
    
    public String getLatestVersionDownloadUrl() {
    	// Unlike the other getters, this reads only the hosted config and does not consult
    	// overrides.
    	final String url = configRef.get().getValues().get("Latest-Version-Download-URL");
    	String defaultUrl = "http://vendor.example/software/product/";
    	return url != null ? url : defaultUrl;
    }

    public String getLatestSpecificationVersion() {
        return getConfigValue("Latest-Specification-Version");
    }

    public String getLatestImplementationVersion() {
        return getConfigValue("Latest-Implementation-Version");
    }

    /**
     * @return "specification (implementation)" if both versions are known, else null
     */
    public String getLatestVersion() {
        String specVersion = getLatestSpecificationVersion();
        String implVersion = getLatestImplementationVersion();
        // For "1.2" and "345" this gives "1.2 (345)"; null if either is missing.
        return specVersion != null && implVersion != null ? specVersion + " (" + implVersion + ")" : null;
    }

    /**
     * Values given here take precedence over the hosted config
     */
    public void overrideHostedConfig(Map<String, String> values) {
        LOG.info("Overriding hosted config: {}", values);
        // Adds or replaces keys but never removes earlier overrides; a null key or value throws
        // NullPointerException.
        overrides.putAll(values);
    }

    public boolean isHostedConfigLoaded() {
        // Any override counts as loaded, even if the hosted fetch failed.
        return !overrides.isEmpty() || configRef.get().isLoaded();
    }

    /**
     * Refetch the hosted config
     */
    public void refresh() {
        this.configRef.get().refresh();
    }
    
    /**
     * Reload XRebel hosted config.
     *
     * @return boolean indicating if the values are loaded
     */
    public boolean reloadConfig() {
        try {
            // Runs the fetch on the calling thread, so this blocks for up to the connect and read
            // timeouts.
            HostedConfigSource config = new HostedConfigSource(
              new URL(configuration.hostedConfigUrl), configuration.hostedConfigTimeout);

            // switch only if the config was read without error
            boolean swap = config.runTask();
            if (swap) {
                configRef.set(config);
            }

            // Reports the current source, which is still the old one when the swap did not happen.
            return configRef.get().isLoaded();

        } catch (Exception e) {
            LOG.info("Failed to update hosted config: " + e);
            return false;
        }
    }

    /**
     * Gets the config value retrieved from the hosted config
     * @param name The name of the config
     * @return the hosted config value if any else null
     */
    private String getConfigValue(String name) {
        String result = overrides.get(name);
        if (result == null) {
            // Returns null while the hosted fetch is unfinished, since getValues is empty until
            // then.
            result = configRef.get().getValues().get(name);
        }
        return result;
    }

}
