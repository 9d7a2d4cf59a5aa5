package com.talnolio.javarebel;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.UUID;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;
import org.zeroturnaround.common.util.HttpClientBuilder;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingMessage;

/**
 * Asks a licence server for leases. Requests are JSON POSTs to {server}/api/leases (a new lease)
 * and {server}/api/leases/renew; the answer is {"status": ..., "message": ..., "lease": {...}}
 * with a status of {@link LeaseManager.LicenseClient}. Only a SUCCESS whose lease carries a valid
 * signature gives a lease.
 */
public final class LicenseServerClient {

  /** Fault code of an activation refused because the server allows no offline leases. */
  static final int FAULT_OFFLINE_LEASES_FORBIDDEN = 25;

  private final String serverUrl;
  private final String guid;
  private final String email;

  public LicenseServerClient(String serverUrl, String guid, String email) {
    this.serverUrl = serverUrl.endsWith("/") ? serverUrl.substring(0, serverUrl.length() - 1) : serverUrl;
    this.guid = guid;
    this.email = email;
  }

  Lease acquireOnline() throws LicenseServerException, Licensing.ActivationException {
    return request("/api/leases", newRequest(false, 0, false));
  }

  /**
   * @param days how long the lease lasts
   * @param keepOffline whether the seat stays reserved for this client while it is offline
   */
  Lease acquireOffline(int days, boolean keepOffline) throws LicenseServerException, Licensing.ActivationException {
    return request("/api/leases", newRequest(true, days, keepOffline));
  }

  Lease renew(Lease lease) throws LicenseServerException, Licensing.ActivationException {
    // A renewal keeps the lease's offline flag. For an offline lease it sends days 0 and
    // keepOffline false.
    JSONObject body = newRequest(lease.offline, 0, false);
    body.put("id", lease.id);
    return request("/api/leases/renew", body);
  }

  private JSONObject newRequest(boolean offline, int days, boolean keepOffline) {
    JSONObject body = new JSONObject();
    body.put("guid", guid);
    body.put("email", email);
    // Fresh for each request and compared with the returned lease, so a lease answering another
    // request is refused.
    body.put("clientRandomness", Long.toHexString(new SecureRandom().nextLong()) + UUID.randomUUID());
    body.put("offline", offline);
    if (offline) {
      body.put("days", days);
      body.put("keepOffline", keepOffline);
    }
    return body;
  }

  private Lease request(String path, JSONObject body) throws LicenseServerException, Licensing.ActivationException {
    JSONObject answer;
    HttpPost post = new HttpPost(serverUrl + path);
    post.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));
    // A new client for each request, closed when the request is done.
    try (CloseableHttpClient client = new HttpClientBuilder().build()) {
      answer = client.execute(post, response -> {
        String text = response.getEntity() != null ? EntityUtils.toString(response.getEntity()) : "";
        try {
          return new JSONObject(text);
        }
        catch (JSONException e) {
          // A body that is not JSON becomes a status built from the HTTP code, such as "HTTP_502",
          // with the reason phrase as message.
          return new JSONObject().put("status", "HTTP_" + response.getCode()).put("message", response.getReasonPhrase());
        }
      });
    }
    catch (IOException e) {
      throw new LicenseServerException("CONNECTION_FAILED", e.getMessage());
    }

    String status = answer.optString("status", null);
    String message = answer.optString("message", null);
    // Checked before success, so this refusal reaches the caller as an activation failure rather
    // than as a server status.
    if (LeaseManager.LicenseClient.OFFLINE_LEASES_FORBIDDEN.equals(status)) {
      throw new Licensing.ActivationException(FAULT_OFFLINE_LEASES_FORBIDDEN, null, new LicensingMessage(message));
    }
    // A missing status or lease also ends here, and the status may then be null.
    if (!LeaseManager.LicenseClient.SUCCESS.equals(status) || answer.optJSONObject("lease") == null) {
      throw new LicenseServerException(status, message);
    }
    Lease lease;
    try {
      lease = Lease.fromJson(answer.getJSONObject("lease"));
      if (!body.getString("clientRandomness").equals(lease.clientRandomness)) {
        throw new java.security.SignatureException("Lease is not for this request");
      }
      lease.verify();
    }
    catch (JSONException | GeneralSecurityException e) {
      // Unreadable lease JSON and signature failures both surface as SIGNATURE_ERROR.
      throw new LicenseServerException(LeaseManager.LicenseClient.SIGNATURE_ERROR, e.getMessage());
    }
    return lease;
  }
}
