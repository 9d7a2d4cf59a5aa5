/*
 * Holds the fields that describe one license; they are filled in through setters and read by
 * callers such as LicenseSerializer. isActive and isExpired are derived only from the status
 * field, not from the validFrom and validUntil dates. A new instance starts with an UNKNOWN type,
 * an UNLICENSED status and a NOT_USED error state.
 */
package com.talnolio.xrebel.licensing;

import com.talnolio.xrebel.bundled.org.apache.commons.lang3.builder.ToStringBuilder;
import com.talnolio.xrebel.bundled.org.apache.commons.lang3.builder.ToStringStyle;
import com.talnolio.xrebel.bundled.org.apache.commons.lang3.time.DateUtils;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class License {
  /** Why no license could be used, when one was asked for. */
  public enum Status {
    NOT_USED,
    MISSING_URL,
    MISSING_EMAIL,
    WRONG_CREDENTIALS,
    WRONG_LICENSE_PATH
  }

  /** Defines what is the current status of the license. */
  public enum LicenseStatus {
    UNLICENSED,
    EXPIRED,
    NOT_YET_ACTIVE,
    REJECTED,
    ACTIVE
  }
  
  
  /**
   * This must stay non-null, because getLicenseTypeName calls name() on it.
   */
  private LicenseType licenseType = LicenseType.UNKNOWN;
  /**
   * Both isActive and isExpired read this field, and within this class only setStatus changes it.
   */
  private LicenseStatus status = LicenseStatus.UNLICENSED;
  private String uid;
  private String name;
  private String organization;
  private String comment;
  private String email;
  private String orderId;
  /**
   * Left null unless set; LicenseSerializer writes this list as a JSON array only when it is
   * non-null.
   */
  private List<String> zeroIds;
  /**
   * Both dates may be null, and the Date overloads below map a null Date to a null Calendar.
   */
  private Calendar validFrom;
  private Calendar validUntil;
  private File licenseFile;
  
  private String licenseId;
  private Seats registration;  

  private boolean offline;
  private String licenseServerUrl;

  private String version;

  /**
   * Starts as NOT_USED and has only a getter in this class.
   */
  private Status errorMessage = Status.NOT_USED;
  
  
  /**
   * Every field keeps its declared default until a setter runs, and create() gives the same
   * result.
   */
  public License() {}

  public static License create(){
    return new License();
  }
  
  public boolean isActive() {
    return status == LicenseStatus.ACTIVE;
  }
  
  public boolean isExpired() {
    return status == LicenseStatus.EXPIRED;
  }
  
  public LicenseType getLicenseType() {
    return licenseType;
  }
  
  public void setLicenseType(LicenseType licenseType) {
    this.licenseType = licenseType;
  }
  
  public String getLicenseTypeName() {
    return licenseType.name();
  }
  
  public void setStatus(LicenseStatus status) {
    this.status = status;
  }
  
  public LicenseStatus getStatus() {
    return status;
  }
  
  public String getUid() {
    return uid;
  }

  public void setUid(String uid) {
    this.uid = uid;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getOrganization() {
    return organization;
  }

  public void setOrganization(String organization) {
    this.organization = organization;
  }

  public String getComment() {
    return comment;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }

  public String getEmail() {
    return email;
  }

  public void setEmail(String email) {
    this.email = email;
  }

  public Calendar getValidFrom() {
    return validFrom;
  }

  public void setValidFrom(Calendar validFrom) {
    this.validFrom = validFrom;
  }

  public void setValidFrom(Date validFrom) {
    // DateUtils.toCalendar puts the Date into a Calendar with the default time zone and locale, so
    // the instant itself is unchanged.
    setValidFrom(validFrom != null ? DateUtils.toCalendar(validFrom) : null);
  }

  public Calendar getValidUntil() {
    return validUntil;
  }

  public void setValidUntil(Calendar validUntil) {
    this.validUntil = validUntil;
  }
  
  public void setValidUntil(Date validUntil) {
    setValidUntil(validUntil != null ? DateUtils.toCalendar(validUntil) : null);
  }
  
  public Seats getRegistration() {
    return registration;
  }

  public void setRegistration(Seats registration) {
    this.registration = registration;
  }

  public void setLicenseId(String licenseId) {
    this.licenseId = licenseId;
  }

  public File getLicenseFile() {
    return licenseFile;
  }

  public void setLicenseFile(File licenseFile) {
    this.licenseFile = licenseFile;
  }

  public String getOrderId() {
    return orderId;
  }

  public void setOrderId(String orderId) {
    this.orderId = orderId;
  }

  public List<String> getZeroIds() {
    return zeroIds;
  }

  public void setZeroIds(List<String> zeroIds) {
    this.zeroIds = zeroIds;
  }

  /**
   * LicenseSerializer emits the offline field only when this is true.
   */
  public void setOffline(boolean offline) {
    this.offline = offline;
  }

  public boolean isOffline() {
    return offline;
  }

  public Status getErrorMessage() {
    return errorMessage;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public void setLicenseServerUrl(String licenseServerUrl) {
    this.licenseServerUrl = licenseServerUrl;
  }

  public String getLicenseServerUrl() {
    return licenseServerUrl;
  }

  @Override
  public String toString() {
    // Builds the text by reflection over the fields of this object, so every field declared here
    // appears without being listed by hand.
    return ToStringBuilder.reflectionToString(this, ToStringStyle.DEFAULT_STYLE);
  }
  
}
