package com.talnolio.xrebel.licensing;

import com.talnolio.xrebel.DateConverter;
import com.talnolio.xrebel.ToStringStyle;
import com.talnolio.xrebel.ToStringUtil;

import java.io.File;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * License business object.
 */
public class License {

  private LicenseType type = LicenseType.UNKNOWN;

  private LicenseState state = LicenseState.UNLICENSED;

  private String uid;

  private String name;

  private String organization;

  private String comment;

  private String email;

  private String orderId;

  private List<String> zeroIds;

  private Calendar validFrom;

  private Calendar validUntil;

  private File licenseFile;

  private String activationKey;

  private Seats licenseServer;

  private boolean offline;

  private String licenseServerUrl;

  /**
   * Creates a new license instance.
   */
  public static License newLicense() {
    return new License();
  }

  public boolean isActive() {
    return state == LicenseState.ACTIVE;
  }

  public boolean isExpired() {
    return state == LicenseState.EXPIRED;
  }

  public LicenseType getType() {
    return type;
  }

  public void setType(LicenseType type) {
    this.type = type;
  }

  /**
   * Returns the enum constant name of the license type.
   */
  public String getTypeName() {
    return type.name();
  }

  public void setState(LicenseState state) {
    this.state = state;
  }

  public LicenseState getState() {
    return state;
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

  public void setValidFrom(Date date) {
    setValidFrom(date != null ? DateConverter.toCalendar(date) : null);
  }

  public Calendar getValidUntil() {
    return validUntil;
  }

  public void setValidUntil(Calendar validUntil) {
    this.validUntil = validUntil;
  }

  public void setValidUntil(Date date) {
    setValidUntil(date != null ? DateConverter.toCalendar(date) : null);
  }

  public Seats getLicenseServer() {
    return licenseServer;
  }

  public void setLicenseServer(Seats licenseServer) {
    this.licenseServer = licenseServer;
  }

  public void setActivationKey(String activationKey) {
    this.activationKey = activationKey;
  }

  public File getLicenseFile() {
    return licenseFile;
  }

  public void setLicenseFile(final File licenseFile) {
    this.licenseFile = licenseFile;
  }

  public String getOrderId() {
    return orderId;
  }

  public void setOrderId(final String orderId) {
    this.orderId = orderId;
  }

  public List<String> getZeroIds() {
    return zeroIds;
  }

  public void setZeroIds(final List<String> zeroIds) {
    this.zeroIds = zeroIds;
  }

  public void setOffline(final boolean offline) {
    this.offline = offline;
  }

  public boolean isOffline() {
    return offline;
  }

  public void setLicenseServerUrl(final String licenseServerUrl) {
    this.licenseServerUrl = licenseServerUrl;
  }

  public String getLicenseServerUrl() {
    return licenseServerUrl;
  }

  @Override
  public String toString() {
    return ToStringUtil.reflectionToString(this, ToStringStyle.DEFAULT);
  }

  public enum LicenseType {
    UNKNOWN("unknown"),
    TRIAL("evaluation"),
    EVALUATION("evaluation"),
    DEDICATED("dedicated"),
    MANAGED("managed"),
    ;

    String name;

    LicenseType(String name) {
      this.name = name;
    }
  }

  public enum LicenseState {
    UNLICENSED, EXPIRED, NOT_YET_ACTIVE, REJECTED, ACTIVE
  }

}
