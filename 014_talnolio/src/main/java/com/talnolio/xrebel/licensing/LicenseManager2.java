/*
 * Contract for the current license: start selects a source, and later calls read the license and
 * its status, activate a new one, refresh it, or move a license-server lease offline or online.
 */
package com.talnolio.xrebel.licensing;

import com.talnolio.xrebel.licensing.License.LicenseStatus;

public interface LicenseManager2 {

    boolean isLicensed();
    void start();
    License getLicense();

    License activate4(String licenseKeyString) throws LicenseActivationException;
    License activate2(byte[] encryptedData) throws LicenseActivationException;
    License activate3(String url, String user) throws LicenseActivationException;

    void refresh();
    String getSourceName();

    LicenseStatus getStatus();

    License goOffline2(int leaseTime) throws  LicenseActivationException;
    License goOnline2() throws  LicenseActivationException;

}
