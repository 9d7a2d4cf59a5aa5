/*
 * Checks a license against the current clock, marking it NOT_YET_ACTIVE or EXPIRED and returning
 * false when now lies outside its validity window.
 */
package com.talnolio.xrebel.licensing;

import java.util.Calendar;

/**
 * This class checks for different license flaws, mostly
 * date based.
 * 
 */
public class LicenseValidator {

	public boolean isValid(License license) {
		return checkValidity(license);
	}

	private boolean checkValidity(License license) {
		Calendar now = Calendar.getInstance();
		if (now.before(license.getValidFrom())) {
			license.setStatus(License.LicenseStatus.NOT_YET_ACTIVE);
			return false;
		}

		if (now.after(license.getValidUntil())) {
			license.setStatus(License.LicenseStatus.EXPIRED);
			return false;
		}

		// The status is left untouched when the license is within its window.
		return true;
	}

}
