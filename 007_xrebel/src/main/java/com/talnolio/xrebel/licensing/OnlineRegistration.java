/*
 * Talks to the registration backend at configuration.backendUrl over HTTP. ping sends a GET to
 * that URL with "?ping" appended, using HttpURLConnection, and reports whether the answer was 200.
 * register posts a form-encoded registration with Apache HttpClient and returns a long response
 * body as the result. A short body is turned into a ValidationError through mapError and
 * parseError, which read it as JSON with the mapper built from the LicenseManager2.
 */
package com.talnolio.xrebel.licensing;

import com.talnolio.xrebel.JsonMapperFactory;
import com.talnolio.xrebel.RegisterForm;
import com.talnolio.xrebel.BackendUrlProvider;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.databind.ObjectMapper;
import com.talnolio.xrebel.bundled.org.apache.http.HttpResponse;
import com.talnolio.xrebel.bundled.org.apache.http.client.methods.HttpPost;
import com.talnolio.xrebel.bundled.org.apache.http.client.utils.URLEncodedUtils;
import com.talnolio.xrebel.bundled.org.apache.http.entity.StringEntity;
import com.talnolio.xrebel.bundled.org.apache.http.impl.client.DefaultHttpClient;
import com.talnolio.xrebel.bundled.org.apache.http.message.BasicNameValuePair;
import com.talnolio.xrebel.bundled.org.apache.http.util.EntityUtils;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;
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

/**
 * This helper class communicates with the online registration backend.
 *
 */
public class OnlineRegistration {

  private static final Logger logger = LoggerFactory.getLogger("XRebel");

  private final RebelConfiguration configuration;
  private final BackendUrlProvider urlProvider;
  private final ObjectMapper objectMapper;

  public OnlineRegistration(RebelConfiguration configuration, BackendUrlProvider urlProvider, LicenseManager2 licenseService) {
    this.configuration = configuration;
    this.urlProvider = urlProvider;
    this.objectMapper = JsonMapperFactory.create(licenseService);
  }

  private String getBackendUrl() {
    return configuration.backendUrl;
  }

  public boolean ping() {
    try {
      // A backend URL that cannot form a valid URL gives false instead of an exception.
      return checkAvailability(new URL(getBackendUrl() + "?ping"));
    } catch (MalformedURLException e) {
      return false;
    }
  }

  private boolean checkAvailability(URL url) {
    try {
      logger.info("Checking online registration backend availability: {}", url);
      HttpURLConnection conn = (HttpURLConnection) url.openConnection();
      // configuration.timeout bounds both connecting and reading, while register uses the separate
      // httpTimeout setting.
      conn.setConnectTimeout(configuration.timeout);
      conn.setReadTimeout(configuration.timeout);
      // Only status 200 counts as available. getResponseCode is called again for the log line, and
      // HttpURLConnection returns the cached code then, without sending a second request.
      boolean ok = HttpURLConnection.HTTP_OK == conn.getResponseCode();
      logger.info("Online registration backend available (HTTP: {}, message: {})",
          conn.getResponseCode(), conn.getResponseMessage());
      return ok;
    } catch (Exception e) {
      logger.error("Online registration backend unavailable!", e);
      return false;
    }
  }

  public String register(RegisterForm registerForm) throws ValidationError {
     DefaultHttpClient httpClient = new DefaultHttpClient();
     // Both the connection and the socket timeout take configuration.httpTimeout.
     httpClient.getParams().setParameter("http.connection.timeout", configuration.httpTimeout);
     httpClient.getParams().setParameter("http.socket.timeout", configuration.httpTimeout);
     HttpPost httppost = new HttpPost(getBackendUrl());
     httppost.setHeader("Content-Type", "application/x-www-form-urlencoded");

     String registeredVia = "XRebel";
     String refererUrl = "XRebel";
     // Without an IDE name, both fields are "XRebel". With one, registered_via becomes "IDE" and
     // referer_url carries the IDE name.
     if (configuration.ideName != null) {
        registeredVia = "IDE";
        refererUrl = configuration.ideName;
     }

     List<BasicNameValuePair> nameValuePairs = new ArrayList<BasicNameValuePair>();
     nameValuePairs.add(new BasicNameValuePair("first_name", registerForm.firstName));
     nameValuePairs.add(new BasicNameValuePair("last_name", registerForm.lastName));
     nameValuePairs.add(new BasicNameValuePair("email", registerForm.email));
     nameValuePairs.add(new BasicNameValuePair("organization", registerForm.company));
     nameValuePairs.add(new BasicNameValuePair("phone", registerForm.phone));
     nameValuePairs.add(new BasicNameValuePair("registered_via", registeredVia));
     nameValuePairs.add(new BasicNameValuePair("referer_url", refererUrl));
     // The install id is sent only when it is configured, so the form has seven or eight fields.
     if (configuration.ideInstallId != null) {
       nameValuePairs.add(new BasicNameValuePair("ide_install_id", configuration.ideInstallId));
     }
     logger.info("Making HTTP request to online registration at {}", getBackendUrl());
     try {
       // The pairs are URL-encoded as UTF-8 to match the form content type set above.
       httppost.setEntity(new StringEntity(URLEncodedUtils.format(nameValuePairs, "UTF-8")));
       HttpResponse response = httpClient.execute(httppost);
       // A response without a status line leaves the code null, which the next check treats as a
       // bad response.
       Integer responseCode = response.getStatusLine() != null ? response.getStatusLine().getStatusCode() : null;
       String responseText = EntityUtils.toString(response.getEntity());

       if (responseCode == null || !responseCode.equals(200) || responseText == null) {
         throw new IOException("Bad response from Acme backend - status: " + responseCode + ", response: " + responseText);
       }

       logger.info("Online registration response: {}", responseText);
       // For example, a 120-character body is parsed as an error and thrown, while a
       // 2,000-character body is returned as the registration result.
       if (responseText.length() <= 500) { // short responses are mapped to a validation error
         throw mapError(responseCode, responseText);
       }
       return responseText;
     } catch (IOException e) {
       logger.error("Online registration failed!", e);
       throw new XRex("Online activation failed. Contact <a href=\"mailto:licensing@support.example\">licensing@support.example</a> for a license.");
    }
  }

  /**
   * Returns the error instead of throwing it, so that register decides when to throw. The
   * email-in-use check takes precedence over field errors, and when there are no field errors the
   * backend content is reported with an empty field name.
   */
  private ValidationError mapError(Integer responseCode, String responseText) throws ValidationError, IOException {
    try {
      BackendError backendError = parseError(responseText);
      logger.info("Online registration error: {} - {}", backendError.status, backendError.content);
      if (backendError.isEmailInUseError()) {
        return new ValidationError("email", "Email already used");
      }
      if (backendError.hasFieldErrors()) {
        FieldError first = backendError.getFirstFieldError();
        return new ValidationError(first.field, first.message);
      } else {
        return new ValidationError("", backendError.content);
      }
    } catch (IOException e) {
      logger.error("Unable to map response to JSON", e);
      throw new IOException("Bad response from Acme backend - status: " + responseCode + ", response: " + responseText);
    }
  }

  /**
   * Package-private; the body is read straight into a BackendError with the mapper built in the
   * constructor.
   */
  BackendError parseError(String responseText) throws IOException {
    BackendError backendError = objectMapper.readValue(responseText, BackendError.class);
    return backendError;
  }

}
