/*
 * Unchecked exception with an optional message; LicenseManager.activate turns it into a
 * MANAGED_LICENSE LicenseException.
 */
package com.talnolio.xrebel.licensing;

public class ManagedLicenseException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public ManagedLicenseException() {
	}

	public ManagedLicenseException(String message) {
		super(message);
	}

}
