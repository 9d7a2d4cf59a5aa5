/*
 * Keeps one UserSettings instance in memory. It is loaded from UserSettings.json in the storage
 * directory or else created blank, and written back whole as JSON after every change. The put and
 * set methods change the in-memory maps and call save while holding this object's lock.
 * loadSettings rereads the file without touching the in-memory copy. The class also answers
 * whether trace data is enabled and builds the context key for a request.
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
 * Class responsible for reading/writing user settings
 * serialized as JSON file.
 */
public class SettingsManager implements TraceEnablementChecker {

    private static final Logger logger = LoggerFactory.getLogger("Settings");

    /**
     * Unknown JSON properties are ignored, so a file with extra fields still loads.
     */
    private final ObjectMapper mapper = new ObjectMapper()
        .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    /**
     * The writer and reader are both bound to UserSettings, so the file maps to that type in both
     * directions.
     */
    private final ObjectWriter writer = mapper.writerFor(UserSettings.class);

    private final ObjectReader reader = mapper.readerFor(UserSettings.class);

    /**
     * User settings
     */
    private final UserSettings userSettings;

    /**
     * Settings file path
     */
    private final File settingsFile;

    private final RebelConfiguration configuration;

    public static SettingsManager create(RebelConfiguration configuration) {
        return new SettingsManager(configuration);
    }

    /**
     * Creates SettingsManager instance, loading settings from the file or starting with blank settings.
     */
    SettingsManager(RebelConfiguration configuration) {

        this.settingsFile = new File(configuration.storageDir, "UserSettings.json");

        // Must be set before readSettings, which passes it into the UserSettings it builds.
        this.configuration = configuration;
        // try reading settings from file
        UserSettings readSettings = readSettings(this.settingsFile);

        // The file is used only if it holds app or global settings. Each missing map or profiling
        // block is replaced by an empty default, so later put calls find a map. For example, a
        // file with only globalSettings gets empty app and tutorial maps and a
        // ProfilingSettings(null).
        if (readSettings != null && (readSettings.appSettings != null || readSettings.globalSettings != null)) {
            logger.debug("Loaded user settings: " + readSettings);
            userSettings = new UserSettings(readSettings.appSettings == null ? new HashMap<String, AppSettings>() : readSettings.appSettings,
                readSettings.globalSettings == null ? new HashMap<String, Object>() : readSettings.globalSettings,
                readSettings.tutorialSettings == null ? new HashMap<String, Object>() : readSettings.tutorialSettings,
                readSettings.profilingSettings == null ? new ProfilingSettings(null) : readSettings.profilingSettings, configuration);
        }
        else { // use default settings and start with blank settings
            logger.debug("Creating blank user settings");
            // Reached for a missing or unparsable file, or one with neither map. save then writes
            // these blank settings over it.
            userSettings = new UserSettings(
                new HashMap<String, AppSettings>(),
                new HashMap<String, Object>(),
                new HashMap<String, Object>(), new ProfilingSettings(null), configuration);
            save();
        }
    }

    /**
     * @return user settings read freshly from the disk
     */
    public UserSettings loadSettings() {
        // Returns a new object, or null. The settings held by this manager are not updated.
        return readSettings(this.settingsFile);
    }

    /**
     * @return user settings
     */
    public UserSettings getUserSettings() {
        return userSettings;
    }

    @Override
    public boolean isTraceEnabled() {
    	return getUserSettings().isTraceDataEnabled();
    }

    /**
     * Replaces settings for particular application.
     */
    public synchronized void putAppSettings(String contextPath, AppSettings settings) {
        // The whole AppSettings stored under this key is replaced, not merged.
        userSettings.appSettings.put(contextPath, settings);
        save();
    }

    /**
     * Set global menu settings.
     */
    public synchronized void putGlobalSettings(Map<String, Object> settings) {
        // putAll merges: keys already present are overwritten and all others are kept.
        userSettings.globalSettings.putAll(settings);
        save();
    }

    /**
     * Set tutorial mode settings.
     */
    public synchronized void putTutorialSettings(Map<String, Object> settings) {
        userSettings.tutorialSettings.putAll(settings);
        save();
    }

    public synchronized void setTraceDataEnabled(Boolean enabled) {
        // Boxed Boolean, so null can be stored as well as true or false.
        userSettings.profilingSettings.traceDataEnabled = enabled;
        save();
    }

    /**
     * Saves current user settings to the file.
     */
    private void save() {
        try {
            // A directory at this path can't be written as a file, so saving is skipped.
            if (settingsFile.isDirectory()) {
                logger.error(settingsFile.getAbsolutePath() + " is a directory!");
                return;
            }
            if (!settingsFile.exists()) {
                logger.debug("Creating settings file");
                // createNewFile returns false when the file already exists. The canWrite check
                // below then decides whether to go on.
                if (!settingsFile.createNewFile()) {
                    logger.error("Unable to create " + settingsFile.getAbsolutePath());
                }
            }
            if (!settingsFile.canWrite()) {
                logger.error("Can not save settings: " + settingsFile.getAbsolutePath() + " is not writeable!");
                return;
            }

            // Serializes the whole UserSettings each time, replacing the file's contents.
            writer.writeValue(settingsFile, userSettings);
            logger.info("Saved user settings to " + settingsFile.getAbsolutePath());
        } catch (IOException e) {
            logger.warn("Failed to save settings, ", e);
        } catch (Exception e) {
            // Non-I/O failures, such as serialization errors, are logged too, so no Exception
            // escapes save to the setter that called it.
            logger.error("Failed to save settings", e);
        }
    }

    /**
     * Reads settings from a file.
     *
     * @return the settings, or null if the file is missing or unreadable
     */
    private synchronized UserSettings readSettings(File file) {
        // if file exists then read from file
        if (!file.isFile()) {
            return null;
        }
        logger.info("Reading settings from file " + file);
        try {
            UserSettings readSettings = (UserSettings) reader.readValue(file);
            // The parsed object is rebuilt with this manager's configuration attached. Its maps
            // may still be null, which the constructor checks for.
            UserSettings result = new UserSettings(readSettings.appSettings, readSettings.globalSettings,
                readSettings.tutorialSettings, readSettings.profilingSettings, configuration);
            return result;
        } catch (Exception e) {
            // Parse and I/O errors are logged and reported as null, the same as a missing file.
            logger.error("Failed to read settings file: {}", String.valueOf(e));
        }
        return null;
    }

    @Override
    public String toString() {
        return String.format("SettingsManager{settings:%s}", userSettings);
    }

	public static String contextKey(XrServletContext xrServletContext, XrHttpIntegrationRequest request) {
		String servletContextName = xrServletContext.getServletContextName();
		String prefix = null;
		// A blank or whitespace-only name gives no prefix.
		if (servletContextName != null && servletContextName.trim().length() > 0) {
			prefix = servletContextName.trim() + "@";
		}

		String contextPath = request.getContextPath();
		if (contextPath == null || contextPath.equals("")) {
			contextPath = "/";
		}

		// For example, name " Shop " and context path "" give "Shop@/". A null name with "/app"
		// gives "/app".
		return (prefix != null ? prefix : "") + contextPath;
	}
}
