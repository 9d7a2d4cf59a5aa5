package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.fasterxml.jackson.databind.ObjectMapper;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.assistedinject.Assisted;
import com.talnolio.xrebel.bundled.org.apache.http.HttpResponse;
import com.talnolio.xrebel.bundled.org.apache.http.client.methods.HttpPost;
import com.talnolio.xrebel.bundled.org.apache.http.entity.ContentType;
import com.talnolio.xrebel.bundled.org.apache.http.entity.StringEntity;
import com.talnolio.xrebel.bundled.org.apache.http.util.EntityUtils;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * HTTP client of a license server. Every call is a JSON POST to the server URL followed by the
 * operation name; the answer carries a status code, and any status but SUCCESS becomes a
 * LicenseServerException.
 */
public class LicenseServerClient implements LicenseServerApi {

  private static final Logger log = LoggerFactory.getLogger("LicenseServerClient");

  private final LicenseServerConfig config;
  private final String serverUrl;
  private final String userId;
  private final ObjectMapper mapper = new ObjectMapper();

  @Inject
  public LicenseServerClient(LicenseServerConfig config, @Assisted("url") String serverUrl, @Assisted("uid") String userId) {
    this.config = config;
    this.serverUrl = serverUrl.endsWith("/") ? serverUrl.substring(0, serverUrl.length() - 1) : serverUrl;
    this.userId = userId;
  }

  @Override
  public License2 getLicense() throws LicenseServerException, IOException {
    // A fresh token for every call; the same value goes into the request and is handed to License2
    // along with the response.
    String clientRandomness = CodecUtils.randomToken();
    LicenseLeaseResponse response = call("license", request(clientRandomness));
    return new License2(response, config.getUserId(), clientRandomness, false);
  }

  @Override
  public License2 getLicenseById(int id) throws LicenseServerException, IOException {
    String clientRandomness = CodecUtils.randomToken();
    Map<String, Object> request = request(clientRandomness);
    request.put("id", id);
    LicenseLeaseResponse response = call("licenseById", request);
    return new License2(response, config.getUserId(), clientRandomness, true);
  }

  @Override
  public void activate(String productKey) throws LicenseServerException, IOException {
    Map<String, Object> request = request(null);
    request.put("productKey", productKey);
    call("activate", request);
  }

  @Override
  public void reportStatus(boolean licensed, String status) throws LicenseServerException, IOException {
    Map<String, Object> request = request(null);
    request.put("licensed", licensed);
    request.put("status", status);
    call("reportStatus", request);
  }

  @Override
  public void validateConnection() throws LicenseServerException, IOException {
    call("validateConnection", request(null));
  }

  @Override
  public Lease lease() throws LicenseServerException, IOException {
    String clientRandomness = CodecUtils.randomToken();
    LicenseLeaseResponse response = call("lease", request(clientRandomness));
    return new Lease(response, config.getUserId(), clientRandomness, false);
  }

  @Override
  public Lease leaseOffline(int days) throws LicenseServerException, IOException {
    String clientRandomness = CodecUtils.randomToken();
    Map<String, Object> request = request(clientRandomness);
    request.put("days", days);
    LicenseLeaseResponse response = call("leaseOffline", request);
    return new Lease(response, config.getUserId(), clientRandomness, true);
  }

  @Override
  public void deleteLease(String leaseId) throws LicenseServerException, IOException {
    Map<String, Object> request = request(null);
    request.put("id", leaseId);
    call("deleteLease", request);
  }

  @Override
  public void reserveSeat() throws LicenseServerException, IOException {
    call("reserveSeat", request(null));
  }

  /**
   * The "guid" field comes from the config's user id and "email" from this client's userId.
   * "clientRandomness" is sent only when it is non-null. The LinkedHashMap keeps the JSON fields
   * in insertion order.
   */
  private Map<String, Object> request(String clientRandomness) {
    Map<String, Object> request = new LinkedHashMap<String, Object>();
    request.put("guid", config.getUserId());
    request.put("email", userId);
    if (clientRandomness != null) {
      request.put("clientRandomness", clientRandomness);
    }
    return request;
  }

  /**
   * Network failures and bodies that cannot be parsed end as IOException. A parsed answer whose
   * status is not SUCCESS ends as LicenseServerException. The HTTP status code is not checked on
   * its own; it only appears in the parse-failure message.
   */
  private LicenseLeaseResponse call(String operation, Map<String, Object> request) throws LicenseServerException, IOException {
    HttpPost post = new HttpPost(serverUrl + "/" + operation);
    post.setEntity(new StringEntity(mapper.writeValueAsString(request), ContentType.APPLICATION_JSON));
    log.debug("License server request {}: {}", post.getURI(), request);
    HttpResponse httpResponse = config.getHttpClient().execute(post);
    // A response with no entity gives an empty body, which Jackson cannot map, so it surfaces as
    // the "Bad response" IOException.
    String body = httpResponse.getEntity() != null ? EntityUtils.toString(httpResponse.getEntity(), "UTF-8") : "";
    LicenseLeaseResponse response;
    try {
      response = mapper.readValue(body, LicenseLeaseResponse.class);
    } catch (IOException e) {
      throw new IOException("Bad response from the license server - status: " + httpResponse.getStatusLine().getStatusCode(), e);
    }
    log.debug("License server response: {}", response);
    if (!response.isSuccess()) {
      throw new LicenseServerException(response.statusCode, response.statusMessage);
    }
    return response;
  }
}
