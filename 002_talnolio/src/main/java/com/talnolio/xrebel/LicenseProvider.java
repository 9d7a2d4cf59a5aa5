package com.talnolio.xrebel;

import com.talnolio.xrebel.licensing.License;

public interface LicenseProvider {

  License getLicense();

  ConfigBundle getConfig();

  void reload();
}
