/*
 * Holds the state of one license as a mutable bean: edition, status, owner and server details,
 * validity range, features, source file and type, plus a validation error for failed input. A new
 * instance starts UNLICENSED with edition UNKNOWN and error NOT_USED. Setters change fields one by
 * one with no checks between them.
 */
package com.talnolio.xrebel.licensing;

import com.talnolio.xrebel.bundled.org.apache.commons.lang3.builder.ToStringBuilder;
import com.talnolio.xrebel.bundled.org.apache.commons.lang3.builder.ToStringStyle;
import com.talnolio.xrebel.bundled.org.apache.commons.lang3.time.DateUtils;

import java.io.File;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.List;

public class License {

  public static License create() {
    return new License();
  }

  /**
   * Only the validation error differs from create(); status stays UNLICENSED and edition UNKNOWN.
   */
  public static License createWithError(ValidationError error) {
    return new License(error);
  }

  public License() {
  }

  public License(ValidationError error) {
    this.validationError = error;
  }

  public enum LicenseStatus {
    UNLICENSED,
    EXPIRED,
    NOT_YET_ACTIVE,
    REJECTED,
    ACTIVE;
  }

  public enum LicenseType {
    LS("ls"), ZTLM("ztlm");
    /**
     * Holds the lower-case label given to each constant, e.g. "ls"; getTypeName uses name()
     * instead and gives "LS".
     */
    String name;

    private LicenseType(String name) {
      this.name = name;
    }

  }

  public enum ValidationError {
    NOT_USED,
    MISSING_URL,
    MISSING_EMAIL,
    WRONG_CREDENTIALS,
    WRONG_LICENSE_PATH;
  }

  private LicenseEdition edition = LicenseEdition.UNKNOWN;
  private LicenseStatus status = LicenseStatus.UNLICENSED;

  /**
   * transient keeps this out of Java serialization, and reflectionToString's default settings also
   * leave transient fields out of toString.
   */
  private transient ValidationError validationError = ValidationError.NOT_USED;

  private String username;
  private String serverUrl;
  private String password;
  private String email;
  private String organization;
  private String licenseNumber;
  private List<String> features;

  private Calendar validFrom;
  private Calendar validUntil;

  private File licenseFile;

  private String customerId;

  private LicenseDetails details;

  private boolean trial;

  private String hardwareId;

  private String version;

  private LicenseType type;

  /**
   * Only ACTIVE counts; EXPIRED, NOT_YET_ACTIVE, REJECTED and UNLICENSED all give false.
   */
  public boolean isActive() {
    return status == LicenseStatus.ACTIVE;
  }

  public LicenseEdition getEdition() {
    return edition;
  }

  public void setEdition(LicenseEdition edition) {
    this.edition = edition;
  }

  /**
   * Constant name of the edition, so the default edition gives "UNKNOWN".
   */
  public String getEditionName() {
    return edition.name();
  }

  public void setStatus(LicenseStatus status) {
    this.status = status;
  }

  public LicenseStatus getStatus() {
    return status;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public String getServerUrl() {
    return serverUrl;
  }

  public void setServerUrl(String serverUrl) {
    this.serverUrl = serverUrl;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public String getOrganization() {
    return organization;
  }

  public void setOrganization(String organization) {
    this.organization = organization;
  }

  public Calendar getValidFrom() {
    return validFrom;
  }

  public void setValidFrom(Calendar validFrom) {
    this.validFrom = validFrom;
  }

  /**
   * Converts through DateUtils.toCalendar; a null date clears validFrom instead of failing.
   */
  public void setValidFromDate(Date validFrom) {
    setValidFrom(validFrom != null ? DateUtils.toCalendar(validFrom) : null);
  }

  public Calendar getValidUntil() {
    return validUntil;
  }

  public void setValidUntil(Calendar validUntil) {
    this.validUntil = validUntil;
  }

  /**
   * Same conversion as setValidFromDate; null clears validUntil.
   */
  public void setValidUntilDate(Date validUntil) {
    setValidUntil(validUntil != null ? DateUtils.toCalendar(validUntil) : null);
  }

  public LicenseDetails getDetails() {
    return details;
  }

  public void setDetails(LicenseDetails details) {
    this.details = details;
  }

  public void setCustomerId(String customerId) {
    this.customerId = customerId;
  }


  public File getLicenseFile() {
    return licenseFile;
  }

  public void setLicenseFile(File licenseFile) {
    this.licenseFile = licenseFile;
  }

  public String getLicenseNumber() {
    return licenseNumber;
  }

  public void setLicenseNumber(String licenseNumber) {
    this.licenseNumber = licenseNumber;
  }

  /**
   * Never returns null: an unset list is reported as an empty immutable list.
   */
  public List<String> getFeatures() {
    return features != null ? features : Collections.<String>emptyList();
  }

  public void setFeatures(List<String> features) {
    this.features = features;
  }


  public void setTrial(boolean trial) {
    this.trial = trial;
  }

  public boolean isTrial() {
    return trial;
  }

  public void setHardwareId(String hardwareId) {
    this.hardwareId = hardwareId;
  }

  public String getHardwareId() {
    return hardwareId;
  }

  public void setVersion(String xrebelVersion) {
    this.version = xrebelVersion;
  }

  public String getVersion() {
    return version;
  }

  public void setType(LicenseType type) {
    this.type = type;
  }

  public LicenseType getType() {
    return type;
  }

  /**
   * Uses the enum constant name, e.g. "ZTLM", not the lower-case label held by the constant.
   */
  public String getTypeName() {
    return type.name();
  }

  public ValidationError getValidationError() {
    return validationError;
  }

  public void setValidationError(ValidationError error) {
    this.validationError = error;
  }

  @Override
  public String toString() {
    // Builds a multi-line dump of the fields by reflection, so new fields appear here without
    // changes to this method.
    return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
  }
}
