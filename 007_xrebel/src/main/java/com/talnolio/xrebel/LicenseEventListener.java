package com.talnolio.xrebel;

import com.talnolio.xrebel.licensing.License;

/**
 * Listener that is given a license.
 */
public interface LicenseEventListener {

  /**
   * Called with the license that was loaded.
   */
  void onLicense(License l);

}
