/*
 * Holds the status and server details common to every license server reply, and classifies the
 * status code. isSuccess and isMigrate compare it with fixed strings.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation.JsonIgnore;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LicenseServerResponse {
    public String statusCode;
    public String statusMessage;
    public String company;
    public String serverVersion;
    public String serverProtocolVersion;
    /**
     * License2 copies this from a lease response into its own serverGuid.
     */
    public String serverGuid;

    /**
     * Without this, Jackson would treat the getter as a "success" property when writing JSON.
     */
    @JsonIgnore
    public boolean isSuccess() {
        // The comparison starts from the constant, so a missing statusCode gives false instead of
        // a NullPointerException.
        return "SUCCESS".equals(statusCode);
    }

    @JsonIgnore
    public boolean isMigrate() {
        // Matches only the exact uppercase text; "migrate" gives false.
        return "MIGRATE".equals(statusCode);
    }

    @Override
    public String toString() {
        return "LicenseServerResponse{" +
                "statusCode='" + statusCode + '\'' +
                ", statusMessage='" + statusMessage + '\'' +
                ", company='" + company + '\'' +
                ", serverVersion='" + serverVersion + '\'' +
                ", serverProtocolVersion='" + serverProtocolVersion + '\'' +
                ", serverGuid='" + serverGuid + '\'' +
                '}';
    }
}
