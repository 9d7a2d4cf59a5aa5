package com.talnolio.xrebel.licensing;

import com.talnolio.xrebel.licensing.License.LicenseStatus;

/**
 * Main XRebel interface that allows license activation.
 */
public interface Licensing {

  /**
   * @return true if everything is fine, false otherwise
   */
  boolean isValid();

  /**
   * Initialize licensing status.
   */
  void initialize();

  /**
   * @return license instance
   */
  License getLicense();

  /**
   * Activate license by key
   *
   * @param key
   *          key to license.
   * @return license
   * @throws LicensingException
   *           wraps all internal exceptions. @see LicensingException.ErrorCode
   */
  License activate(String key) throws LicensingException;

  /**
   * Activate license by file
   *
   * @param data license file contents
   * @return license
   * @throws LicensingException
   *           wraps all internal exceptions. @see LicensingException.ErrorCode
   */
  License activate(byte[] data) throws LicensingException;

  /**
   * Activate license by team URL and email
   *
   * @param url team url to activate by
   * @param email email of this user
   * @return license
   * @throws LicensingException
   *           when activation fails.
   */
  License activateTeam(String url, String email) throws LicensingException;

  /**
   * Reloads license file if necessary.
   */
  void refresh();

  /**
   * @return Returns username.
   */
  String getUserName();

  /**
   * Current license status.
   *
   * @return Returns {@link com.talnolio.xrebel.licensing.License.LicenseStatus}.
   */
  LicenseStatus getStatus();

  /**
   * Start trial for specified number of days
   *
   * @param trialPeriodInDays number of days trial should run
   * @return license
   * @throws LicensingMessageException when the trial cannot be started. message contains error message.
   */
  License startTrial(int trialPeriodInDays) throws LicensingMessageException;

  /**
   * Start evaluation
   *
   * @return license
   * @throws LicensingMessageException when the evaluation cannot be started. message contains error message.
   */
  License startEvaluation() throws LicensingMessageException;


}
