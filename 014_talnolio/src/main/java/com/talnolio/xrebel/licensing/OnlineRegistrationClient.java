/*
 * Talks to an online registration backend over HTTP, using a local backend URL when the runtime
 * runs inside an IDE. isAvailable pings the backend and counts only HTTP 200 as available;
 * register posts a URL-encoded sign-up form and returns the response body. A 200 reply longer than
 * 500 characters is the result, while a shorter one is parsed with Jackson as a backend error and
 * thrown as a ValidationError. Transport failures and unparseable responses are logged and surface
 * as an XRex with a support message.
 */
package com.talnolio.xrebel.licensing;

import com.talnolio.xrebel.RegisterForm;
import com.talnolio.xrebel.XRebelRuntime;
import com.talnolio.xrebel.bundled.com.fasterxml.jackson.databind.ObjectMapper;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.apache.http.HttpResponse;
import com.talnolio.xrebel.bundled.org.apache.http.NameValuePair;
import com.talnolio.xrebel.bundled.org.apache.http.client.methods.HttpPost;
import com.talnolio.xrebel.bundled.org.apache.http.client.utils.URLEncodedUtils;
import com.talnolio.xrebel.bundled.org.apache.http.entity.StringEntity;
import com.talnolio.xrebel.bundled.org.apache.http.impl.client.DefaultHttpClient;
import com.talnolio.xrebel.bundled.org.apache.http.message.BasicNameValuePair;
import com.talnolio.xrebel.bundled.org.apache.http.util.EntityUtils;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.ObjectMapperFactory;
import com.talnolio.xrebel.sdk.XRex;
import com.talnolio.xrebel.sdk.wire.BackendError;
import com.talnolio.xrebel.sdk.wire.FieldError;
import com.talnolio.xrebel.sdk.wire.ValidationError;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

@Singleton
public class OnlineRegistrationClient {
    private static final Logger log = LoggerFactory.getLogger("XRebel");

    private final RebelConfiguration configuration;
    private final LicenseManager licenseSettings;
    private final XRebelRuntime runtime;

    /**
     * Created lazily by initMapper from the license manager's licensing object.
     */
    private ObjectMapper mapper;

    @Inject
    public OnlineRegistrationClient(RebelConfiguration configuration, XRebelRuntime runtime, LicenseManager licenseSettings) {
        this.configuration = configuration;
        this.runtime = runtime;
        this.licenseSettings = licenseSettings;
    }

    private String getBackendUrl() {
        if (runtime.isIde()) {
            return configuration.localBackendUrl;
        }

        return configuration.backendUrl;
    }

    public boolean isAvailable() {
        try {
            // Any IOException while building the ping URL, such as a malformed backend URL, yields
            // false.
            return pingUrl(new URL(getBackendUrl() + "?ping"));
        } catch (IOException e) {
            log.warn("Failed to confirm whether URI is available, defaulting to false", e);
            return false;
        }
    }

    /**
     * Only HTTP 200 counts as available. Connect and read are bounded by timeoutMillis, and any
     * exception, timeouts included, is logged and yields false.
     */
    private boolean pingUrl(URL url) {
        try {
            log.info("Checking online registration backend availability: {}", url);

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            connection.setConnectTimeout(configuration.timeoutMillis);
            connection.setReadTimeout(configuration.timeoutMillis);

            boolean result = 200 == connection.getResponseCode();

            log.info("Online registration backend available (HTTP: {}, message: {})", connection.getResponseCode(), connection.getResponseMessage());

            return result;
        } catch (Exception t) {
            log.warn("Online registration backend unavailable!", t);
            return false;
        }
    }

    public String register(RegisterForm form) throws ValidationError {

        HttpPost post = new HttpPost(getBackendUrl());
        post.setHeader("Content-Type", "application/x-www-form-urlencoded");

        // Both tags default to a fixed value. A configured referer URL marks the sign-up as coming
        // from the IDE and is sent as the referer.
        String registeredVia = "XRebel";
        String refererUrl = "XRebel";

        if (configuration.refererUrl != null) {
            registeredVia = "IDE";
            refererUrl = configuration.refererUrl;
        }

        List<NameValuePair> data = new ArrayList<NameValuePair>();
        data.add(new BasicNameValuePair("first_name", form.firstName));
        data.add(new BasicNameValuePair("last_name", form.lastName));
        data.add(new BasicNameValuePair("email", form.email));
        data.add(new BasicNameValuePair("organization", form.company));
        data.add(new BasicNameValuePair("phone", form.phone));
        data.add(new BasicNameValuePair("registered_via", registeredVia));
        data.add(new BasicNameValuePair("referer_url", refererUrl));
        // The IDE install id is sent only when it is configured.
        if (configuration.ideInstallId != null) {
            data.add(new BasicNameValuePair("ide_install_id", configuration.ideInstallId));
        }

        log.info("Making HTTP request to online registration at {}", getBackendUrl());

        DefaultHttpClient httpclient = null;

        try {
            httpclient = new DefaultHttpClient();

            // Connect and socket timeouts use httpTimeoutMillis, a separate setting from the
            // timeoutMillis used by the ping.
            httpclient.getParams().setParameter("http.connection.timeout", configuration.httpTimeoutMillis);
            httpclient.getParams().setParameter("http.socket.timeout", configuration.httpTimeoutMillis);

            post.setEntity(new StringEntity(URLEncodedUtils.format(data, "UTF-8")));
            HttpResponse response = httpclient.execute(post);

            // A missing status line gives a null code, which the check below treats like a non-200
            // reply.
            Integer statusCode = response.getStatusLine() != null ? response.getStatusLine().getStatusCode() : null;
            String body = EntityUtils.toString(response.getEntity());

            // A null status, a non-200 status or a null body raises an IOException, which the
            // catch below turns into an XRex.
            if (statusCode == null || !statusCode.equals(HttpURLConnection.HTTP_OK) || body == null) {
                throw new IOException("Bad response from Acme backend - status: " + statusCode + ", response: " + body);
            }

            log.info("Online registration response: {}", body);

            // short responses carry an error description instead of a license
            if (body.length() <= 500) {
                // Example: a 500-character body takes this error path, while a 501-character one
                // is returned as the result. If the body cannot be parsed, toValidationError
                // throws an IOException instead, which also ends in the catch.
                throw toValidationError(statusCode, body);
            }

            return body;
        } catch (IOException e) {
            log.error("Online registration failed!", e);
            throw new XRex("Online activation failed. Contact <a href=\"mailto:support@vendor.example\">support@vendor.example</a> for a license.");
        } finally {
            // The client is closed on every exit path once it has been created.
            if (httpclient != null) {
                httpclient.close();
            }
        }
    }

    /**
     * Picks the error by priority: email-in-use becomes an error on the email field, then the
     * first field error, then an error with an empty field name and the backend content. The error
     * is returned so the caller throws it.
     */
    private ValidationError toValidationError(Integer statusCode, String body) throws ValidationError, IOException {
        try {
            BackendError error = parseBackendError(body);

            log.info("Online registration error: {} - {}", error.status, error.content);

            if (error.isEmailInUseError()) {
                return new ValidationError("email", "Email already used");
            } else if (error.hasFieldErrors()) {
                FieldError field = error.getFirstFieldError();
                return new ValidationError(field.field, field.message);
            }

            return new ValidationError("", error.content);
        } catch (IOException ex) {
            log.warn("Unable to map response to JSON", ex);
            throw new IOException("Bad response from Acme backend - status: " + statusCode + ", response: " + body);
        }
    }

    BackendError parseBackendError(String body) throws IOException {
        // Ensures the mapper exists before reading the body as a BackendError.
        initMapper();
        return mapper.readValue(body, BackendError.class);
    }

    /**
     * Synchronized together with the null check, so concurrent first calls build the mapper only
     * once.
     */
    private synchronized void initMapper() {
        if (mapper == null) {
            mapper = ObjectMapperFactory.createObjectMapper(licenseSettings.getLicensing());
        }
    }
}
