package com.talnolio.xrebel;

import java.io.IOException;

/**
 * Calls to a license server; failures surface as LicenseServerException for server-reported errors
 * and IOException for transport.
 */
public interface LicenseServerApi {
  License2 getLicense() throws LicenseServerException, IOException;
  License2 getLicenseById(int id) throws LicenseServerException, IOException;
  void activate(String productKey) throws LicenseServerException, IOException;
  void reportStatus(boolean licensed, String status) throws LicenseServerException, IOException;
}
