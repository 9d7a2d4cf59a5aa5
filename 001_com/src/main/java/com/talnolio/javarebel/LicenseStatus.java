package com.talnolio.javarebel;

/** Whether a licence server client holds a lease. */
public enum LicenseStatus {
  LICENSED,
  NOT_LICENSED
}
