/*
 * On each call, records the embedded agent's version in IDE storage and compares it with the
 * version recorded on the previous call. Errors are caught and logged by the public entry point,
 * so callers never see an exception.
 */
package com.talnolio.javarebel.idea.plugin.update;

import com.talnolio.javarebel.idea.plugin.activation.JRebelIntegration;
import com.talnolio.jrebel.ide.common.IdeInstance;

import org.zeroturnaround.common.Version;
import org.zeroturnaround.jrebel.client.logger.Log;

public class UpdateListener {

    private static final Log log = Log.getInstance(UpdateListener.class);

    private static final String OLD_VERSION_KEY = "com.talnolio.jrebel.intellij.plugin.old-agent-version";

    public static void switchToEmbeddedIfRequired() {
        try {
            switchToEmbeddedIfRequiredImpl();
        } catch (Exception e) {
            log.error("Unexpected error while trying to switch to embedded", e);
        }
    }

    private static void switchToEmbeddedIfRequiredImpl() {

        String oldVersionString = IdeInstance.getInstance().storage().getString(OLD_VERSION_KEY);
        Version embeddedVersion = getEmbeddedAgentVersion();
        // The current version is stored before any check, so the next call compares against this
        // one even when this call returns early.
        IdeInstance.getInstance().storage().setString(OLD_VERSION_KEY, embeddedVersion.toString());

        // Null means nothing was stored yet, as on the first call for this IDE.
        if (oldVersionString == null) {
            log.debug("Previous version wasn't set, skipping");
            return;
        }
        log.debug("Previous version is {}", oldVersionString);

        if (isSameOrOlderVersion(oldVersionString, embeddedVersion)) {
            log.debug("Current version is same as old or older, skipping");
            return;
        }

        log.debug("Already on embedded");
    }


    private static boolean isSameOrOlderVersion(String oldVersionString, Version currentVersion) {
        Version oldVersion = new Version(oldVersionString);
        // True when the current version is equal to or earlier than the stored one. A stored
        // string that Version cannot parse throws, and switchToEmbeddedIfRequired logs it.
        return !currentVersion.isAfter(oldVersion);
    }

    private static Version getEmbeddedAgentVersion() {
        return JRebelIntegration.getInstance().getGriffinJRebel().getVersion();
    }

}
