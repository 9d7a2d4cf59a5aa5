/*
 * Contract for a license provider: its kind, its current License, and disposal.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.licensing.License;

public interface LicenseSource {

  LicenseSourceType getType();

  License getLicense();

  public void dispose();
}
