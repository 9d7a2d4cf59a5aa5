/*
 * Holds one UserSettings instance loaded from UserSettings.json in the configured storage
 * directory, and rewrites the whole file as JSON after every change. The constructor reads the
 * file and replaces any missing section with an empty default. It starts blank and saves at once
 * when the file is absent, unreadable or has neither app nor global settings. Mutators are
 * synchronized, change the in-memory settings, then call save, which logs failures instead of
 * throwing. Trace enablement is answered from the profiling settings.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.databind.DeserializationFeature;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.databind.ObjectMapper;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.databind.ObjectReader;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.databind.ObjectWriter;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.conf.TraceEnablementChecker;
import com.talnolio.xrebel.sdk.servlet.XrHttpIntegrationRequest;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;
import com.talnolio.xrebel.sdk.settings.AppSettings;
import com.talnolio.xrebel.sdk.settings.ProfilingSettings;
import com.talnolio.xrebel.sdk.settings.UserSettings;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A settings manager which stores settings in a JSON file.
 */
public class UserSettingsManager implements TraceEnablementChecker {
	private static final Logger log = LoggerFactory.getLogger("Settings");
	/**
	 * Unknown JSON properties are ignored, so a file written with extra fields still loads.
	 */
	private final ObjectMapper mapper = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	private final ObjectWriter writer = mapper.writerFor(UserSettings.class);
	private final ObjectReader reader = mapper.readerFor(UserSettings.class);
    private final UserSettings settings;
	private final File settingsFile;
	private final RebelConfiguration configuration;

    public static  UserSettingsManager create(RebelConfiguration configuration) {
        return new UserSettingsManager(configuration);
    }

    UserSettingsManager(RebelConfiguration configuration) {
		this.settingsFile = new File(configuration.storageDir, "UserSettings.json");
		this.configuration = configuration;

        UserSettings s = readSettingsFile(settingsFile);
		// A file holding only tutorial or profiling settings fails this test, is treated as blank,
		// and is overwritten by the save below.
		if (s != null && (s.appSettings != null || s.globalSettings != null)) {
			log.debug("Loaded user settings: " + s);
			settings = new UserSettings(
                s.appSettings != null ? s.appSettings : new HashMap<String, AppSettings>(), 
                s.globalSettings != null ? s.globalSettings : new HashMap<String, Object>(),
                s.tutorialSettings != null ? s.tutorialSettings : new HashMap<String, Object>(),
                s.profilingSettings != null ? s.profilingSettings : new ProfilingSettings(null),
                configuration
            );
		} else {
			log.debug("Creating blank user settings");
			settings = new UserSettings(
                new HashMap<String, AppSettings>(), 
                new HashMap<String, Object>(),
                new HashMap<String, Object>(),
                new ProfilingSettings(null),
                configuration
            );
			// Writing at once leaves a valid file behind, replacing one that could not be parsed.
			save();
		}
	}

    
    /**
     * Reads the file afresh and returns it, or null if it is missing or unreadable; the instance
     * held in settings is not replaced.
     */
    public UserSettings reloadSettings() {
        return readSettingsFile(settingsFile);
    }

	public UserSettings getSettings() {
		return settings;
	}
    
    

    /**
     * Return whether new traces should be enabled currently, based on the settings.
     */
    @Override
    public boolean isTraceEnabled() {
        return getSettings().isTraceDataEnabled();
    }

	public synchronized void putAppSettings(String name, AppSettings appSettings) {
        settings.appSettings.put(name, appSettings);
		save();
	}

	public synchronized void putGlobalSettings(Map<String, Object> globalSettings) {
		// putAll merges, so existing keys are overwritten and keys not in the argument are kept.
		settings.globalSettings.putAll(globalSettings);
		save();
    }

	public synchronized void putTutorialSettings(Map<String, Object> tutorialSettings) {
		settings.tutorialSettings.putAll(tutorialSettings);
		save();
	}

	public synchronized void setTraceDataEnabled(Boolean traceDataEnabled) {
		// A null value is stored as is.
		settings.profilingSettings.traceDataEnabled = traceDataEnabled;
		save();
	}

	/**
	 * Not synchronized itself; it runs under the mutators' lock or from the constructor. If
	 * createNewFile fails, the canWrite check below rejects the missing file and returns.
	 */
	private void save() {
		try {
			if (settingsFile.isDirectory()) {
				log.error(settingsFile.getAbsolutePath() + " is a directory!");
				return;
			}

			if (!settingsFile.exists()) {
				log.debug("Creating settings file");
				if (!settingsFile.createNewFile()) {
					log.error("Unable to create " + settingsFile.getAbsolutePath());
				}
			}

			if (!settingsFile.canWrite()) {
				log.error("Can not save settings: " + settingsFile.getAbsolutePath() + " is not writeable!");
				return;
			}

			// Replaces the file's entire contents with the current settings.
			writer.writeValue(settingsFile, settings);

			log.info("Saved user settings to " + settingsFile.getAbsolutePath());
		} catch (IOException e) {
			log.warn("Failed to save settings, ", e);
		} catch (Exception e) {
            log.error("Failed to save settings", e);
        }
	}

	/**
	 * Returns null for anything that is not a regular file or that fails to parse; only the
	 * exception's string form is logged.
	 */
	private synchronized UserSettings readSettingsFile(File f) {
		if (!f.isFile()) return null;

		log.info("Reading settings from file " + f);
		try {
			UserSettings userSettings = reader.readValue(f);
            // rebuilt so the settings carry the configuration
            return new UserSettings(
                userSettings.appSettings, 
                userSettings.globalSettings, 
                userSettings.tutorialSettings, 
                userSettings.profilingSettings, 
                configuration
            );

		} catch (Exception e) {
			log.error("Failed to read settings file: {}", String.valueOf(e));
			return null;
		}
	}

	@Override
	public String toString() {
		return String.format("SettingsManager{settings:%s}", settings);
	}

    /**
     * Joins the trimmed context name plus @ with the context path; a blank name is left out and a
     * null or empty path becomes /. Name " Shop " with path /shop gives Shop@/shop, and no name
     * with path "" gives /.
     */
    public static String contextKey(XrServletContext sCtx, XrHttpIntegrationRequest req) {
        String name = sCtx.getServletContextName();
        name = name != null && name.trim().length() > 0 ? name.trim() + "@" : null;
        String contextPath = req.getContextPath();
        if (contextPath == null || contextPath.equals("")) {
            contextPath = "/";
        }

        return (name != null ? name : "") + contextPath;
    }
}
