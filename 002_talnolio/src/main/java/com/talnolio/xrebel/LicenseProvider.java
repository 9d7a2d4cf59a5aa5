/*
 * Declares access to a License, a LicenseType2 config and reload.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.licensing.License;

public interface LicenseProvider {

  License getLicense();

  LicenseType2 getConfig();

  void reload();
}
