package com.talnolio.xrebel.licensing;

/**
 * Access to the current license. Loading and activation fail with LicenseException; starting or
 * requesting an evaluation fails with LicenseMessageException.
 */
public interface LicenseService {
  
  boolean isOnline();
  
  /**
   * Returns the current license instance.
   * 
   * @return current license instance
   */
  License getLicense();
  
  /**
   * Loads a license instance from a license file.
   * 
   * @param absoluteFileName absolute path of the license file
   * @return license instance
   */
  License loadLicense(String absoluteFileName) throws LicenseException;

  /**
   * Loads a license from the given array of license data bytes.
   *
   * @param licenseData license data
   * @return license instance
   */
  License loadLicense(byte[] licenseData) throws LicenseException;

  /**
   * Activates the license for the given key and email.
   *
   * @param licenseKey activation key
   * @param email email of the license owner
   * @return the new license
   */
  License activateLicense(String licenseKey, String email) throws LicenseException;
  
  /**
   * Resets the current license.
   */
  void reset();

  String getGuid();
  
  License.LicenseStatus getStatus();

  /**
   * Starts an evaluation for a given period.
   *
   * @param days the number of days of the period
   * @return the new evaluation license
   */
  License startEvaluation(int days) throws LicenseMessageException;

  /**
   * Requests an evaluation license.
   *
   * @return the new evaluation license
   */
  License requestEvaluation() throws LicenseMessageException;

}
