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

  /** Checks that the server is reachable and accepts the user. */
  void validateConnection() throws LicenseServerException, IOException;

  /** An online lease. */
  Lease lease() throws LicenseServerException, IOException;

  /** An offline lease for the given number of days. */
  Lease leaseOffline(int days) throws LicenseServerException, IOException;

  /** Returns an offline lease before it ends. */
  void deleteLease(String leaseId) throws LicenseServerException, IOException;

  /** Keeps the seat of an online lease reserved. */
  void reserveSeat() throws LicenseServerException, IOException;
}
