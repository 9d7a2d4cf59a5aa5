/*
 * Holds one license lease built from a server lease response plus client-side values, and checks
 * its signature. The constructor copies the response and fixes the validity window: offline leases
 * keep the server's dates, while online leases get a one-hour window starting now. verify rebuilds
 * a semicolon-joined payload from the randomness values, guid and offline flag, and hands it with
 * the decoded signature to a LicenseSigner. The date getters parse the stored millisecond strings
 * into Calendar objects.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.talnolio.xrebel.bundled.org.apache.commons.lang3.StringUtils;

import java.security.SignatureException;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * Unknown JSON properties are skipped, so a stored lease with extra fields still deserializes.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class License2 {
    final public String id;
    final public String serverRandomness;
    final public String clientRandomness;
    final public String guid;
    final public String serverGuid;
    /**
     * Kept as the text "true" or "false" so it round-trips through JSON; isOffline and verify both
     * read it with Boolean.valueOf.
     */
    final public String offline;
    /**
     * Epoch milliseconds as a decimal string, parsed by toCalendar.
     */
    final public String validFrom;
    final public String validUntil;
    final public String seatPoolType;
    final public String signature;
    final public String company;
    final public String orderId;
    /**
     * Copied from the response without further handling; it does not appear in the signed payload
     * or in toString.
     */
    final public List<String> zeroIds;
    final public boolean migrationNeeded;

    //empty constructor for jackson
    private License2() {
        this.id = null;
        this.serverRandomness = null;
        this.clientRandomness = null;
        this.guid = null;
        this.serverGuid = null;
        this.offline = null;
        this.validFrom = null;
        this.validUntil = null;
        this.signature = null;
        this.seatPoolType = null;
        this.company = null;
        this.orderId = null;
        this.zeroIds = null;
        this.migrationNeeded = false;
    }

    /**
     * Every field except guid, clientRandomness and, for online leases, the two dates comes from
     * the response.
     */
    public License2(LicenseLeaseResponse response, String guid, String clientRandomness, boolean isOffline) {
        this.id = response.id;
        this.serverRandomness = response.serverRandomness;
        this.offline = String.valueOf(isOffline);
        if (isOffline) {
            this.validFrom = response.validFrom;
            this.validUntil = response.validUntil;
        } else {
            long currentTime = GregorianCalendar.getInstance().getTimeInMillis();
            this.validFrom = String.valueOf(currentTime);
            this.validUntil = String.valueOf(currentTime + 60 * 60 * 1000);
        }
        this.seatPoolType = response.seatPoolType;
        this.signature = response.signature;
        this.serverGuid = response.serverGuid;
        this.guid = guid;
        this.clientRandomness = clientRandomness;
        this.company = response.company;
        this.orderId = response.orderId;
        this.zeroIds = response.zeroIds;
        // True only when the response status code is exactly "MIGRATE".
        this.migrationNeeded = response.isMigrate();
    }

    public void verify(LicenseSigner licenseSigner) throws SignatureException {
        // The payload begins with clientRandomness, serverRandomness and guid, in that order. For
        // an offline lease it becomes "c;s;g;true;from;until", and for an online lease
        // "c;s;g;false". The order must match what was signed.
        List<String> elements = ListFactory.newList(new String[]{clientRandomness, serverRandomness, guid});
        if (Boolean.valueOf(offline)) {
            elements.add("true");
            elements.add(validFrom);
            elements.add(validUntil);
        } else {
            elements.add("false");
        }
        // The stored signature is Base64 text, so it is decoded to raw bytes before checking. Any
        // failure is reported as a SignatureException.
        if (!licenseSigner.verify(StringUtils.join(elements, ";"), CodecUtils.fromBase64(signature))) {
            throw new SignatureException("Invalid signature");
        }
    }

    public boolean isOffline() {
        // A null value or any text other than "true" (in any letter case) yields false.
        return Boolean.valueOf(offline);
    }

    public Calendar getValidFromDate() {
        return toCalendar(validFrom);
    }

    public Calendar getValidUntilDate() {
        return toCalendar(validUntil);
    }

    private Calendar toCalendar(String timeInMillis) {
        Calendar date = Calendar.getInstance();
        // A null or non-numeric string makes Long.valueOf throw NumberFormatException.
        date.setTimeInMillis(Long.valueOf(timeInMillis));
        return date;
    }

    @Override
    public String toString() {
        return "Lease{" +
                "serverRandomness='" + serverRandomness + '\'' +
                ", clientRandomness='" + clientRandomness + '\'' +
                ", guid='" + guid + '\'' +
                ", serverGuid='" + serverGuid + '\'' + '\'' +
                ", offline='" + offline + '\'' +
                ", validFrom='" + validFrom + '\'' +
                ", validUntil='" + validUntil + '\'' +
                ", signature='" + signature + '\'' +
                ", company='" + company + '\'' +
                ", orderId='" + orderId + '\'' +
                ", seatPoolType='" + seatPoolType + '\'' +
                '}';
    }
}
