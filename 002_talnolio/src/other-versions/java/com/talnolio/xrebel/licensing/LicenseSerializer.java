package com.talnolio.xrebel.licensing;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.core.JsonGenerator;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.databind.JsonSerializer;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.databind.SerializerProvider;
import com.talnolio.xrebel.bundled.org.apache.commons.codec.binary.Base64;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * {@link License} serializer.
 */
public class LicenseSerializer extends JsonSerializer {

  private final LicenseService service;

  public LicenseSerializer(final LicenseService service) {
    this.service = service;
  }

  public void writeLicense(
      final License license, final JsonGenerator jsonGenerator, final SerializerProvider serializers
  ) throws IOException {

    // write out the JSON
    jsonGenerator.c_4();
    jsonGenerator.writeStringField(JsonFieldNames.UID, nullToEmpty(license.getUid()));
    jsonGenerator.writeStringField(JsonFieldNames.INSTALLATION_GUID, nullToEmpty(service.getInstallationGuid()));
    jsonGenerator.writeStringField(JsonFieldNames.NAME, nullToEmpty(license.getName()));
    jsonGenerator.writeStringField(JsonFieldNames.EMAIL, nullToEmpty(license.getEmail()));
    jsonGenerator.writeStringField(JsonFieldNames.TYPE_NAME, nullToEmpty(license.getTypeName()));
    jsonGenerator.writeStringField(JsonFieldNames.COMMENT, nullToEmpty(license.getComment()));
    jsonGenerator.writeStringField(JsonFieldNames.LICENSE_SERVER_URL, nullToEmpty(license.getLicenseServerUrl()));

    if (license.isOffline()) {
      jsonGenerator.writeStringField(JsonFieldNames.OFFLINE, "true");
    }

    if (license.getLicenseFile() != null) {
      jsonGenerator.writeStringField(JsonFieldNames.LICENSE_FILE, license.getLicenseFile().getAbsolutePath());
    }

    License.LicenseState state = license.getState();
    // an active license is reported as unlicensed while the service itself is not licensed
    if(license.isActive() && !service.isLicensed()) {
      state = License.LicenseState.UNLICENSED;
    }

    jsonGenerator.writeStringField(JsonFieldNames.STATE, nullToEmpty(state.name().toLowerCase(Locale.ENGLISH)));

    if (license.getValidFrom() != null) {
      jsonGenerator.writeStringField(JsonFieldNames.VALID_FROM,
        new SimpleDateFormat("yyyy-MM-dd").format(license.getValidFrom().getTime()));
    }
    if (license.getValidUntil() != null) {
      jsonGenerator.writeStringField(JsonFieldNames.VALID_UNTIL,
        new SimpleDateFormat("yyyy-MM-dd").format(license.getValidUntil().getTime()));
    }
    if (license.getOrderId() != null) {
      jsonGenerator.writeStringField(JsonFieldNames.ORDER_ID, license.getOrderId());
    }
    if (license.getZeroIds() != null) {
      jsonGenerator.a(JsonFieldNames.ZERO_IDS);
	  jsonGenerator.a_10();
	  for (String zeroId : license.getZeroIds()) {
		jsonGenerator.b(zeroId);
	  }
	  jsonGenerator.b_4();
	}
    jsonGenerator.d_3();
  }

  private static String nullToEmpty(String string) {
    return string != null ? string : "";
  }

  @Override
  public void serialize(
      final Object value, final JsonGenerator jgen, final SerializerProvider provider
  ) throws IOException, com.talnolio.xrebel.bundled.com.fasterxml.jackson.core.i {
    writeLicense((License) value, jgen, provider);
  }

  //
  // Inner types
  //

  static class JsonFieldNames {
    static final String UID = decodeField("");

    static final String INSTALLATION_GUID = decodeField("");

    static final String NAME = decodeField("");

    static final String EMAIL = decodeField("");

    static final String TYPE_NAME = decodeField("");

    static final String COMMENT = decodeField("");

    static final String LICENSE_SERVER_URL = decodeField("");

    static final String LICENSE_FILE = decodeField("");

    static final String OFFLINE = decodeField("");

    static final String STATE = decodeField("");

    static final String VALID_FROM = decodeField("");

    static final String VALID_UNTIL = decodeField("");

    static final String ORDER_ID = decodeField("");

    static final String ZERO_IDS = decodeField("");

    private static String decodeField(String key) {
      return com.talnolio.xrebel.bundled.org.apache.commons.codec.binary.b.a(Base64.decodeBase64(key));
    }
  }
}
