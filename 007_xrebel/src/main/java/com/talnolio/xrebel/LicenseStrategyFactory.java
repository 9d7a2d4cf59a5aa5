/*
 * Picks the strategy object for a license or a license request. For a license, status decides
 * first and type second; for a request, the result is always a managed-license strategy.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.licensing.License;
import com.talnolio.xrebel.licensing.LicenseType;

/**
 * Creates license strategies.
 */
public class LicenseStrategyFactory {

    /**
     * Returns a strategy chosen by the license's status and type.
     */
    public static LicenseStrategy createForLicense(License license) {
        if (license.getStatus() == License.LicenseStatus.UNLICENSED)  {
            // no license
            return new NoLicenseInfo();
        } else {
            // Every status other than UNLICENSED reaches this check; MANAGED gets the server view
            // and any other type the details printer.
            if (license.getLicenseType() == LicenseType.MANAGED)  {
                return new ServerLicenseInfo(license);
            } else {
                return new LicenseDetailsPrinter(license);
            }
        }
    }

    public static LicenseStrategy createForSource(LicenseRequest request)   {
        return new ManagedLicenseInfo(request);
    }

}
