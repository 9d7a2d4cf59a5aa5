package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelEnvironment;
import com.talnolio.xrebel.licensing.EvaluationPeriod;
import com.talnolio.xrebel.licensing.License;
import com.talnolio.xrebel.sdk.util.Maybe;

import java.io.File;
import java.io.IOException;

/**
 * Copies the global license into the log directory when it is active and the local one is not.
 */
public class AutoActivator {

    private static final Logger LOG = LoggerFactory.getLogger("Auto-Activation");

    private final File globalLicenseFile;
    private final File localLicenseFile;

    /**
     * License file missing in the log directory, no matter what the license activity or expiration status.
     */
    public final boolean licenseFileMissing;

    public final License globalLicense;
    private final License localLicense;

    public AutoActivator(final RebelEnvironment env, final EvaluationPeriod eval) {
        this.globalLicenseFile = new File(env.getDataDir(), "xrebel.lic");
        this.localLicenseFile = new File(env.getLogDir(), "xrebel.lic");

        // Checked before loading, so it reflects only whether the file exists at construction
        // time.
        licenseFileMissing = !localLicenseFile.isFile();

        // Only the local license takes the evaluation period into account.
        localLicense = loadLicense(Maybe.some(eval), localLicenseFile);
        globalLicense = loadLicense(Maybe.none(), globalLicenseFile);
    }

    /**
     * Activate xrebel using the global license, if this license is active and no local license is active.
     * If the local license is expired, it gets deleted.
     */
    public void activate() {
        // An active local license always wins and nothing is written.
        if (localLicense != null && localLicense.isActive()) {
            // local is active, we're good
            return;
        }

        if (globalLicense != null && globalLicense.isActive()) {
            // global is active
            deleteExpiredLicense();

            // If an expired file could not be deleted it still exists, so no copy is made.
            if (!localLicenseFile.exists()) {
                // copy global license file as local
                saveLicenseFile();
            } else {
                LOG.debug("Valid license already exists in " + localLicenseFile);
            }
        }
        // otherwise neither is active, nothing to do here
    }

    private void deleteExpiredLicense() {
        if (localLicense != null && localLicense.isExpired()) {
            // delete returning false is ignored; the existence check that follows then blocks the
            // copy.
            if (localLicenseFile.delete()) {
                LOG.info("Deleted expired license file: " + localLicenseFile + ", to be overwritten by: " + globalLicenseFile);
            }
        }
    }

    private void saveLicenseFile() {
        try {
            FileUtils.copy(globalLicenseFile, localLicenseFile);
            LOG.info("Saved license file to: " + localLicenseFile);
        } catch (IOException e) {
            LOG.error("Failed to save license file to: " + localLicenseFile, e);
        }
    }

    private static License loadLicense(Maybe<EvaluationPeriod> propertyLicense, File file) {
        LicenseManager licenseManager = new LicenseManager(propertyLicense, file);
        return licenseManager.loadLicense();
    }
}
