package com.talnolio.javarebel;

import com.talnolio.licensing.LicensePublicKey;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.Signature;
import java.util.Base64;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A seat that the licence server leased to this client, valid from validFrom until validUntil
 * (epoch milliseconds). The server signs
 * clientRandomness;serverRandomness;guid;offline[;validFrom;validUntil] (the validity only for an
 * offline lease).
 */
final class Lease {

  /**
   * Stored and sent back on renewal, but not part of the signed message.
   */
  final String id;
  final String serverRandomness;
  final String clientRandomness;
  final String guid;
  final boolean offline;
  final long validFrom;
  final long validUntil;
  final String signature;

  Lease(String id, String serverRandomness, String clientRandomness, String guid, boolean offline, long validFrom,
      long validUntil, String signature) {
    this.id = id;
    this.serverRandomness = serverRandomness;
    this.clientRandomness = clientRandomness;
    this.guid = guid;
    this.offline = offline;
    this.validFrom = validFrom;
    this.validUntil = validUntil;
    this.signature = signature;
  }

  /**
   * Valid from validFrom inclusive to validUntil exclusive. With 1000 and 2000, the times 1000 and
   * 1999 are valid and 2000 is not. A lease whose validFrom is still ahead is neither valid nor
   * lost.
   */
  boolean isValid() {
    long now = System.currentTimeMillis();
    return validFrom <= now && now < validUntil;
  }

  /** An expired lease can't be renewed; a new one has to be requested. */
  boolean isLost() {
    return System.currentTimeMillis() >= validUntil;
  }

  /**
   * Checks the server's signature with the licence public key.
   *
   * @throws GeneralSecurityException when the key can't be read or the signature does not match
   */
  void verify() throws GeneralSecurityException {
    // Must match the server's signed text byte for byte: same field order, and the boolean written
    // as "true" or "false". The validity times are part of it only for an offline lease.
    String message = clientRandomness + ";" + serverRandomness + ";" + guid + ";" + offline
        + (offline ? ";" + validFrom + ";" + validUntil : "");
    Signature rsa = Signature.getInstance("SHA256withRSA");
    rsa.initVerify(LicensePublicKey.getPublicKey());
    rsa.update(message.getBytes(StandardCharsets.UTF_8));
    if (signature == null || !rsa.verify(Base64.getDecoder().decode(signature))) {
      throw new java.security.SignatureException("Invalid lease signature");
    }
  }

  /** Keeps the lease in the preference store, where {@link #loadFromStorage()} finds it. */
  void store() {
    LicenseSettings.getInstance().setOfflineLease(toJson().toString());
  }

  /** null when no lease is stored or the stored one can't be read or its signature fails. */
  static Lease loadFromStorage() {
    String stored = LicenseSettings.getInstance().getOfflineLease();
    if (stored == null) {
      return null;
    }
    try {
      // Verified again on every load, so an altered stored value reads as no lease. The stored
      // text is left in place either way.
      Lease lease = fromJson(new JSONObject(stored));
      lease.verify();
      return lease;
    }
    catch (JSONException | GeneralSecurityException e) {
      return null;
    }
  }

  JSONObject toJson() {
    JSONObject json = new JSONObject();
    json.put("id", id);
    json.put("serverRandomness", serverRandomness);
    json.put("clientRandomness", clientRandomness);
    json.put("guid", guid);
    json.put("offline", offline);
    json.put("validFrom", validFrom);
    json.put("validUntil", validUntil);
    json.put("signature", signature);
    return json;
  }

  /**
   * id, validFrom and validUntil are required and throw JSONException when missing. The other
   * strings are null when absent, and offline is false.
   */
  static Lease fromJson(JSONObject json) {
    return new Lease(json.getString("id"), json.optString("serverRandomness", null), json.optString("clientRandomness", null),
        json.optString("guid", null), json.optBoolean("offline"), json.getLong("validFrom"), json.getLong("validUntil"),
        json.optString("signature", null));
  }

  @Override
  public String toString() {
    return "Lease{id='" + id + "', guid='" + guid + "', offline=" + offline + ", validFrom=" + validFrom
        + ", validUntil=" + validUntil + "}";
  }
}
