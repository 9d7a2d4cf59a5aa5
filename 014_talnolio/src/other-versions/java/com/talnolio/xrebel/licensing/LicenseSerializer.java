/*
 * Jackson serializer that writes a License as one JSON object, with field names held as Base64
 * text that is decoded when the nested names class initializes. Core text fields are written as
 * empty strings when null. Optional data such as the offline flag, file path, dates, order id, id
 * list, and pool and server types is left out when absent. The GUID field and the licensed check
 * come from the manager rather than from the license.
 */
package com.talnolio.xrebel.licensing;

import com.talnolio.xrebel.EmailEncoder;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.core.JsonGenerator;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.databind.JsonSerializer;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.databind.SerializerProvider;
import com.talnolio.xrebel.licensing.License.LicenseStatus;
import com.talnolio.xrebel.util.CalendarUtil;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Calendar;
import java.util.Locale;

public class LicenseSerializer extends JsonSerializer {

    /**
     * Supplies the GUID and the licensed check; it must be non-null.
     */
    private final LicenseManager2 licenseManager;

    public LicenseSerializer(LicenseManager2 licenseManager) {
        this.licenseManager = licenseManager;
    }

    /**
     * The license and its status must be non-null, since getStatus().name() is called on the
     * status.
     */
    public void writeLicense(License license, JsonGenerator jgen, SerializerProvider provider) throws IOException {

        jgen.writeStartObject();
        jgen.writeStringField(LicenseFieldNames.licenseUid, emptyIfNull(license.getLicenseUid()));
        jgen.writeStringField(LicenseFieldNames.guid, emptyIfNull(licenseManager.getSourceName()));
        jgen.writeStringField(LicenseFieldNames.name, emptyIfNull(license.getName()));
        jgen.writeStringField(LicenseFieldNames.email, emptyIfNull(license.getEmail()));
        // The hash is computed from the email by EmailEncoder, then defaulted to empty like the
        // other text fields.
        jgen.writeStringField(LicenseFieldNames.emailHash, emptyIfNull(EmailEncoder.encode(license.getEmail())));
        jgen.writeStringField(LicenseFieldNames.type, emptyIfNull(license.getType()));
        jgen.writeStringField(LicenseFieldNames.comment, emptyIfNull(license.getComment()));
        jgen.writeStringField(LicenseFieldNames.licenseServerUrl, emptyIfNull(license.getLicenseServerUrl()));
        // The offline field exists only for offline licenses, as the string "true"; otherwise it
        // is omitted rather than written as false.
        if (license.isOffline() == true) {
            jgen.writeStringField(LicenseFieldNames.offline, "true");
        }
        if (license.getLicenseFile() != null) {
            jgen.writeStringField(LicenseFieldNames.licenseFile, license.getLicenseFile().getAbsolutePath());
        }

        LicenseStatus status = license.getStatus();
        // A license whose isValid is true while the manager reports it unlicensed is written as
        // unlicensed. The name is lowercased with the English locale, so EXPIRED becomes expired
        // whatever the default locale is.
        if (license.isValid()) {
            if (!licenseManager.isLicensed()) {
                status = LicenseStatus.UNLICENSED;
            }
        }
        jgen.writeStringField(LicenseFieldNames.status, emptyIfNull(status.name().toLowerCase(Locale.ENGLISH)));

        if (license.getValidFrom() != null) {
            // Dates use yyyy-MM-dd in the JVM default time zone, with a new formatter for each
            // field.
            jgen.writeStringField(LicenseFieldNames.validFrom,
                new SimpleDateFormat("yyyy-MM-dd").format(license.getValidFrom().getTime()));
        }
        if (license.getValidUntil() != null) {
            jgen.writeStringField(LicenseFieldNames.validUntil,
                new SimpleDateFormat("yyyy-MM-dd").format(license.getValidUntil().getTime()));
            // daysToExpiry is the CalendarUtil day difference between valid-until and now, written
            // only alongside validUntil.
            jgen.writeNumberField(LicenseFieldNames.daysToExpiry, CalendarUtil.getDifferenceInDays(license.getValidUntil(), Calendar.getInstance()));
        }
        if (license.getOrderId() != null) {
            jgen.writeStringField(LicenseFieldNames.orderId, license.getOrderId());
        }

        // A null list omits the field; an empty one writes an empty array.
        if (license.getZeroIds() != null) {
            jgen.writeFieldName(LicenseFieldNames.zeroIds);
            jgen.writeStartArray();
            for (String zeroId : license.getZeroIds()) {
                jgen.writeString(zeroId);
            }
            jgen.writeEndArray();
        }

        if (license.getSeatPoolType() != null) {
            jgen.writeStringField(LicenseFieldNames.seatPoolType, license.getSeatPoolType());
        }

        // Whether the field appears depends on getServerKind, while its value is getServerType,
        // defaulted to empty.
        if (license.getServerKind() != null) {
            jgen.writeStringField(LicenseFieldNames.serverType, emptyIfNull(license.getServerType()));
        }

        jgen.writeEndObject();
    }

    private static String emptyIfNull(String s) {
        return s != null ? s : "";
    }

    /**
     * Each name is decoded with the standard Base64 decoder into UTF-8 once, when this class
     * initializes; a malformed entry would throw IllegalArgumentException at that point.
     */
    static class LicenseFieldNames {
        static final String licenseUid = decodeBase64("dWlk");
        static final String guid = decodeBase64("Z3VpZA==");
        static final String name = decodeBase64("bmFtZQ==");
        static final String email = decodeBase64("ZW1haWw=");
        static final String emailHash = decodeBase64("ZW1haWxIYXNo");
        static final String type = decodeBase64("dHlwZQ==");
        static final String comment = decodeBase64("Y29tbWVudA==");
        static final String licenseServerUrl = decodeBase64("bGljZW5zZVNlcnZlclVybA==");
        static final String licenseFile = decodeBase64("bGljZW5zZUZpbGU=");
        static final String offline = decodeBase64("b2ZmbGluZQ==");
        static final String status = decodeBase64("c3RhdHVz");
        static final String validFrom = decodeBase64("dmFsaWRGcm9t");
        static final String validUntil = decodeBase64("dmFsaWRVbnRpbA==");
        static final String orderId = decodeBase64("b3JkZXJJZA==");
        static final String zeroIds = decodeBase64("emVyb0lkcw==");
        static final String seatPoolType = decodeBase64("c2VhdFBvb2xUeXBl");
        static final String serverType = decodeBase64("c2VydmVyVHlwZQ==");
        static final String daysToExpiry = decodeBase64("ZGF5c1RvRXhwaXJ5");

        private static String decodeBase64(String s) {
            return new String(Base64.getDecoder().decode(s), StandardCharsets.UTF_8);
        }
    }

    /**
     * Jackson entry point; the value is cast to License, so any other type throws
     * ClassCastException.
     */
    @Override
    public void serialize(Object license, JsonGenerator jgen, SerializerProvider provider) throws IOException {
        writeLicense((License)license, jgen, provider);
    }

}
