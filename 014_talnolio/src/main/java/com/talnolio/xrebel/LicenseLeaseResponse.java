/*
 * Maps the lease part of a license server's JSON reply. It adds the lease fields to the common
 * status fields it inherits. License2 copies these fields into a lease record.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * Fields the server sends that are not declared here are ignored rather than failing the parse.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class LicenseLeaseResponse extends LicenseServerResponse {
    public String msg;
    public String id;
    /**
     * Base64 signature text, which License2.verify decodes before checking.
     */
    public String signature;
    public String serverRandomness;
    public String licenseType;
    public String serverType;
    public String orderId;
    /**
     * Epoch milliseconds as text; License2 keeps them, and later parses them, only for offline
     * leases.
     */
    public String validFrom;
    public String validUntil;
    public String seatPoolType;
    public List<String> zeroIds;

    @Override
    public String toString() {
        return "LicenseServerLeaseResponse{" +
                "statusCode='" + statusCode + '\'' +
                ", serverProtocolVersion='" + serverProtocolVersion + '\'' +
                ", serverVersion='" + serverVersion + '\'' +
                ", msg='" + msg + '\'' +
                ", statusMessage='" + statusMessage + '\'' +
                ", id='" + id + '\'' +
                ", signature='" + signature + '\'' +
                ", serverRandomness='" + serverRandomness + '\'' +
                ", licenseType='" + licenseType + '\'' +
                ", company='" + company + '\'' +
                ", orderId='" + orderId + '\'' +

                ", zeroIds='" + zeroIds + '\'' +

                ", validFrom='" + validFrom + '\'' +
                ", validUntil='" + validUntil + '\'' +
                ", seatPoolType='" + seatPoolType + '\'' +
                ", serverType='" + serverType + '\'' +
                '}';
    }
}
