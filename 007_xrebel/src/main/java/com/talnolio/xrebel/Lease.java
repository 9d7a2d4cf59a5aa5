/*
 * Holds one license lease built from a license-server response plus the local installation guid
 * and client randomness, keeping timestamps and the offline flag as strings. The constructor
 * copies the response's fields; an offline lease takes the server's validity window, while an
 * online lease gets a one-hour window starting at the current time. verify rebuilds the signed
 * message from these fields and checks it with the supplied RSA helper. getValidFrom and
 * getValidUntil turn the millisecond strings into Calendars.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.security.SignatureException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Unknown JSON properties are skipped rather than failing deserialization.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Lease {

  public final String id;
  public final String serverRandomness;
  public final String clientRandomness;
  public final String guid;
  public final String offline;
  public final String validFrom;
  public final String validUntil;
  public final String signature;
  public final String company;
  public final String orderId;
  public final List<String> zeroIds;

  /**
   * No-argument constructor that leaves every field null, for creation by reflection.
   */
  private Lease() {
    id = null;
    serverRandomness = null;
    clientRandomness = null;
    guid = null;
    offline = null;
    validFrom = null;
    validUntil = null;
    signature = null;
    company = null;
    orderId = null;
    zeroIds = null;
  }

  public Lease(LicenseLeaseResponse leaseResponse, String guid, String clientRandomness, boolean offline) {
    this.id = leaseResponse.id;
    this.serverRandomness = leaseResponse.serverRandomness;
    // Stored as "true" or "false" so that verify and isOffline can read it back with
    // Boolean.valueOf.
    this.offline = String.valueOf(offline);

    if (offline) {
      this.validFrom = leaseResponse.validFrom;
      this.validUntil = leaseResponse.validUntil;
    } else {
      // Example: with now = 1000 ms, validFrom is "1000" and validUntil is "3601000". For online
      // leases these dates are not part of the signed message, so the local values never affect
      // verify.
      long now = GregorianCalendar.getInstance().getTimeInMillis();
      this.validFrom = String.valueOf(now);
      this.validUntil = String.valueOf(now + TimeUnit.HOURS.toMillis(1)); // valid for 1 hour
    }
    this.signature = leaseResponse.signature;

    this.guid = guid;
    this.clientRandomness = clientRandomness;

    this.company = leaseResponse.company;
    this.orderId = leaseResponse.orderId;
    this.zeroIds = leaseResponse.zeroIds;
  }

  public void verify(RsaSignatureUtil rsa) throws SignatureException {
    // The attribute order must match the message the signature was made over, so reordering or
    // adding fields breaks every verification.
    List<String> attrs = ArrayListFactory.newArrayList(new String[]{clientRandomness, serverRandomness, guid});

    // Boolean.valueOf treats null or any text other than a case-insensitive "true" as false, so
    // such a lease is verified as online.
    if (Boolean.valueOf(offline)) {
      attrs.add("true");
      attrs.add(validFrom);
      attrs.add(validUntil);
    } else {
      attrs.add("false");
    }

    // Example messages: "c;s;g;false" for an online lease, "c;s;g;true;from;until" for an offline
    // one.
    String message = StringUtils.join(attrs, ";");

    boolean verified = rsa.verify(message, CodecUtils.fromBase64(signature));
    if (!verified) {
      throw new SignatureException("Invalid signature");
    }
  }

  public boolean isOffline() {
    return Boolean.valueOf(offline);
  }

  public Calendar getValidFrom() {
    return toCalendar(validFrom);
  }

  public Calendar getValidUntil() {
    return toCalendar(validUntil);
  }

  /**
   * The value must be decimal milliseconds; Long.valueOf throws NumberFormatException on null or
   * non-numeric text.
   */
  private Calendar toCalendar(String value) {
    Calendar c = Calendar.getInstance();
    c.setTimeInMillis(Long.valueOf(value));
    return c;
  }

  /**
   * id and zeroIds are not included in the output.
   */
  @Override
  public String toString() {
    final StringBuilder sb = new StringBuilder();
    sb.append("Lease");
    sb.append("{serverRandomness='").append(serverRandomness).append('\'');
    sb.append(", clientRandomness='").append(clientRandomness).append('\'');
    sb.append(", guid='").append(guid).append('\'');
    sb.append(", offline='").append(offline).append('\'');
    sb.append(", validFrom='").append(validFrom).append('\'');
    sb.append(", validUntil='").append(validUntil).append('\'');
    sb.append(", signature='").append(signature).append('\'');
    sb.append(", company='").append(company).append('\'');
    sb.append(", orderId='").append(orderId).append('\'');
    sb.append('}');
    return sb.toString();
  }
}
