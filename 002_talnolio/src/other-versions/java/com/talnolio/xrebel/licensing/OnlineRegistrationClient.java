package com.talnolio.xrebel.licensing;

import com.talnolio.xrebel.JsonMapperFactory;
import com.talnolio.xrebel.RegistrationRequest;
import com.talnolio.xrebel.XRebelVersionInfo;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.databind.ObjectMapper;
import com.talnolio.xrebel.bundled.org.apache.http.HttpResponse;
import com.talnolio.xrebel.bundled.org.apache.http.NameValuePair;
import com.talnolio.xrebel.bundled.org.apache.http.client.methods.HttpPost;
import com.talnolio.xrebel.bundled.org.apache.http.client.utils.URLEncodedUtils;
import com.talnolio.xrebel.bundled.org.apache.http.entity.StringEntity;
import com.talnolio.xrebel.bundled.org.apache.http.impl.client.DefaultHttpClient;
import com.talnolio.xrebel.bundled.org.apache.http.message.BasicNameValuePair;
import com.talnolio.xrebel.bundled.org.apache.http.util.EntityUtils;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.XRex;
import com.talnolio.xrebel.sdk.wire.BackendError;
import com.talnolio.xrebel.sdk.wire.FieldError;
import com.talnolio.xrebel.sdk.wire.ValidationError;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class OnlineRegistrationClient {

  private static final Logger LOG = LoggerFactory.getLogger("XRebel");

  private final RebelConfiguration configuration;
  private final XRebelVersionInfo backendUrlProvider;
  private final ObjectMapper objectMapper;

  public OnlineRegistrationClient(
      RebelConfiguration configuration, XRebelVersionInfo backendUrlProvider, LicenseService licenseService
  ) {
    this.configuration = configuration;
    this.backendUrlProvider = backendUrlProvider;
    this.objectMapper = JsonMapperFactory.createObjectMapper(licenseService);
  }

  private String getBackendUrl() {
    return backendUrlProvider.getOnlineActivationUrl();
  }

  public boolean isBackendAvailable() {
    try {
      return checkAvailability(new URL(getBackendUrl() + "?ping"));
    } catch (MalformedURLException e) {
      return false;
    }
  }

  private boolean checkAvailability(URL url) {
    try {
      LOG.info("Checking online registration backend availability: {}", url);
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      conn.setConnectTimeout(configuration.pingTimeoutMillis);
      conn.setReadTimeout(configuration.pingTimeoutMillis);
      boolean available = (HttpURLConnection.HTTP_OK == conn.getResponseCode());
      LOG.info("Online registration backend available (HTTP: {}, message: {})", conn.getResponseCode(), conn.getResponseMessage());
      return available;
    } catch (Exception e) {
      LOG.error("Online registration backend unavailable!", e);
    }
    return false;
  }

  public String register(RegistrationRequest registrationRequest) throws ValidationError {
    DefaultHttpClient httpClient = new DefaultHttpClient();
    httpClient.getParams().setParameter("http.connection.timeout", configuration.remoteConnectionTimeoutMillis);
    httpClient.getParams().setParameter("http.socket.timeout", configuration.remoteConnectionTimeoutMillis);

    HttpPost httppost = new HttpPost(getBackendUrl());
    httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");

    String registeredVia = "XRebel";
    String refererUrl = "XRebel";
    if (configuration.ideName != null) {
      registeredVia = "IDE";
      refererUrl = configuration.ideName;
    }

    List<NameValuePair> fields = new ArrayList<>();
    fields.add(new BasicNameValuePair("first_name", registrationRequest.firstName));
    fields.add(new BasicNameValuePair("last_name", registrationRequest.lastName));
    fields.add(new BasicNameValuePair("email", registrationRequest.email));
    fields.add(new BasicNameValuePair("organization", registrationRequest.organization));
    fields.add(new BasicNameValuePair("phone", registrationRequest.phone));
    fields.add(new BasicNameValuePair("registered_via", registeredVia));
    fields.add(new BasicNameValuePair("referer_url", refererUrl));
    if (configuration.ideInstallId != null) {
      fields.add(new BasicNameValuePair("ide_install_id", configuration.ideInstallId));
    }

    LOG.info("Making HTTP request to online registration at {}", getBackendUrl());
    try {
      httppost.setEntity(new StringEntity(URLEncodedUtils.format(fields, "UTF-8")));

      HttpResponse response = httpClient.execute(httppost);

      Integer statusCode = response.getStatusLine() != null ? response.getStatusLine().getStatusCode() : null;
      String content = EntityUtils.toString(response.getEntity());

      if (statusCode != null && statusCode.equals(200) && content != null) {
        LOG.info("Online registration response: {}", content);
      } else {
        throw new IOException("Bad response from Acme backend - status: " + statusCode + ", response: " + content);
      }

      int threshold = 500;
      if (content.length() > threshold) {
        return content;
      } else {
        throw toValidationError(statusCode, content);
      }
    } catch (IOException e) {
      LOG.error("Online registration failed!", e);
      throw new XRex("Online activation failed. Contact <a href=\"mailto:support@vendor.example\">support@vendor.example</a> for a license.");
    }
  }

  private ValidationError toValidationError(Integer statusCode, String content) throws ValidationError, IOException {
    try {
      BackendError backendError = parseBackendError(content);
      LOG.info("Online registration error: {} - {}", backendError.status, backendError.content);
      if (backendError.isEmailInUseError()) {
        return new ValidationError("email", "Email already used");
      } else if (backendError.hasFieldErrors()) {
        FieldError fieldError = backendError.getFirstFieldError();
        return new ValidationError(fieldError.field, fieldError.message);
      } else {
        return new ValidationError("", backendError.content);
      }
    } catch (IOException e) {
      LOG.error("Unable to map response to JSON", e);
      throw new IOException("Bad response from Acme backend - status: " + statusCode + ", response: " + content);
    }
  }

  BackendError parseBackendError(String content) throws IOException {
    return objectMapper.readValue(content, BackendError.class);
  }

}
