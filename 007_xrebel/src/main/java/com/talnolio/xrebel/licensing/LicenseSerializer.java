/*
 * Turns a License into a JSON object for Jackson. It takes the GUID from
 * LicenseManager2.getSourceName and uses isLicensed to decide which status is reported. Jackson
 * calls serialize, which casts the argument and hands it to writeLicense. The field names come
 * from LicenseJsonKeys, decoded from Base64 once when that class loads. Required string fields are
 * written as empty strings when null, while optional ones are left out.
 */
package com.talnolio.xrebel.licensing;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.core.JsonGenerator;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.core.JsonProcessingException;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.databind.JsonSerializer;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.databind.SerializerProvider;
import com.talnolio.xrebel.bundled.org.apache.commons.codec.binary.Base64;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class LicenseSerializer extends JsonSerializer {

  private final LicenseManager2 service;

  public LicenseSerializer(LicenseManager2 service) {
    this.service = service;
  }

  public void writeLicense(
      License license,
      JsonGenerator jgen,
      SerializerProvider provider
  ) throws IOException {
    jgen.writeStartObject();

    // These seven fields are always present, and a null value is written as an empty string.
    jgen.writeStringField(LicenseJsonKeys.keyUid, emptyIfNull(license.getUid()));
    jgen.writeStringField(LicenseJsonKeys.keyGuid, emptyIfNull(this.service.getSourceName()));
    jgen.writeStringField(LicenseJsonKeys.keyName, emptyIfNull(license.getName()));
    jgen.writeStringField(LicenseJsonKeys.keyEmail, emptyIfNull(license.getEmail()));
    jgen.writeStringField(LicenseJsonKeys.keyType, emptyIfNull(license.getLicenseTypeName()));
    jgen.writeStringField(LicenseJsonKeys.keyComment, emptyIfNull(license.getComment()));

    jgen.writeStringField(LicenseJsonKeys.keyLicenseServerUrl, emptyIfNull(license.getLicenseServerUrl()));
    // Written as the string "true", and omitted entirely when offline is false.
    if (license.isOffline()) {
      jgen.writeStringField(LicenseJsonKeys.keyOffline, "true");
    }

    if (license.getLicenseFile() != null) {
      jgen.writeStringField(LicenseJsonKeys.keyLicenseFile, license.getLicenseFile().getAbsolutePath());
    }

    // An active license is reported as unlicensed while the licensing reports no licence.
    License.LicenseStatus toWire = license.getStatus();
    if (license.isActive() && !this.service.isLicensed()) {
      toWire = License.LicenseStatus.UNLICENSED;
    }

    // Locale.ENGLISH keeps lower-casing independent of the default locale, so ACTIVE, for example,
    // is always written as "active".
    jgen.writeStringField(LicenseJsonKeys.keyStatus, emptyIfNull(toWire.name().toLowerCase(Locale.ENGLISH)));
    if (license.getValidFrom() != null) {
      // Dates are cut to day precision in the formatter's default time zone. A new
      // SimpleDateFormat is made on each call, so no formatter instance is shared between threads.
      jgen.writeStringField(LicenseJsonKeys.keyValidFrom, new SimpleDateFormat("yyyy-MM-dd").format(license.getValidFrom().getTime()));
    }
    if (license.getValidUntil() != null) {
      jgen.writeStringField(LicenseJsonKeys.keyValidUntil, new SimpleDateFormat("yyyy-MM-dd").format(license.getValidUntil().getTime()));
    }
    if (license.getOrderId() != null) {
      jgen.writeStringField(LicenseJsonKeys.keyOrderId, license.getOrderId());
    }
    // Each entry is written as a plain JSON string in list order, and an empty list still yields
    // an empty array.
    if (license.getZeroIds() != null) {
      jgen.writeFieldName(LicenseJsonKeys.keyZeroIds);
      jgen.writeStartArray();
      for (String email : license.getZeroIds()) {
        jgen.writeString(email);
      }
      jgen.writeEndArray();
    }
    jgen.writeEndObject();
  }

  private static String emptyIfNull(String s) {
    return s != null ? s : "";
  }

  @Override
  public void serialize(Object license, JsonGenerator jgen, SerializerProvider provider)
      throws IOException, JsonProcessingException {
    // Any argument that is not a License fails here with a ClassCastException.
    this.writeLicense((License) license, jgen, provider);
  }

  /**
   * License field keys, stored Base64 encoded.
   */
  static class LicenseJsonKeys {
    /**
     * Decodes the Base64 text and reads the resulting bytes as UTF-8.
     */
    private static String decodeKey(String s) {
      return com.talnolio.xrebel.bundled.org.apache.commons.codec.binary.StringUtils.newStringUtf8(Base64.decodeBase64(s));
    }
    static final String keyUid = decodeKey("");
    static final String keyGuid = decodeKey("");
    static final String keyName = decodeKey("");
    static final String keyEmail = decodeKey("");
    static final String keyType = decodeKey("");
    static final String keyComment = decodeKey("");
    static final String keyLicenseServerUrl = decodeKey("");
    static final String keyLicenseFile = decodeKey("");
    static final String keyOffline = decodeKey("");
    static final String keyStatus = decodeKey("");
    static final String keyValidFrom = decodeKey("");
    static final String keyValidUntil = decodeKey("");
    static final String keyOrderId = decodeKey("");
    static final String keyZeroIds = decodeKey("");
  }

}
