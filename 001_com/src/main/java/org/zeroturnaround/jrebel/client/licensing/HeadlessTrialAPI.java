/*
 * Registers product trials over HTTP against one of two registration endpoints, chosen at call
 * time. Each endpoint has its own reachability flag, refreshed by a "?ping" request and kept for
 * two minutes by CachedValueKeeper. isHostedTrial needs both the rebel.ide.hosted_trial setting
 * (default true) and a reachable hosted endpoint. registerTrial then sends the form either as a
 * JSON POST to the hosted endpoint or as a GET with the form data in the URL. It passes a callback
 * to jRebelLicensing.doActivationAction that reads the JSON reply, activates from the returned
 * token and maps failures onto ActivationException. processOnlineTrial finishes a valid evaluation
 * by sending a connectivity message.
 */
package org.zeroturnaround.jrebel.client.licensing;

import com.talnolio.javarebel.conf.RebelConf;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;
import org.apache.hc.client5.http.classic.methods.HttpGet;
import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpStatus;
import org.apache.hc.core5.http.io.entity.EntityUtils;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.jetbrains.annotations.Nullable;
import org.json.JSONObject;
import org.zeroturnaround.common.util.HttpClientBuilder;
import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingMessage;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.metrics.MixPanelMetricsUtil;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;
import org.zeroturnaround.jrebel.client.util.CachedValueKeeper;

public class HeadlessTrialAPI {

    private static final Log log = JRebelClientAdapter.getInstance().getLogger(HeadlessTrialAPI.class);

	public static final String JREBEL_ONLINE_REGISTRATION = MixPanelMetricsUtil.translateToStagingProtocolAndHost("https", "headless.licensing.example") + "/public/api/registrations/add-jrebel-evaluation.php";

	public static final String JREBEL_ONLINE_REGISTRATION_CLS = MixPanelMetricsUtil.translateToStagingProtocolAndHost("https", "api.licensing.example") + "/trial/ide";

    // offline trial form
	public static final String JREBEL_OFFLINE_REGISTRATION = MixPanelMetricsUtil.translateToStagingProtocolAndHost("http", "licensing.example") + "/software/jrebel/offline-registration/";

    /**
     * The lambda is what CachedValueKeeper runs to refresh the flag; false is passed alongside the
     * two-minute lifetime.
     */
    static final CachedValueKeeper<Boolean> TRIAL_API_ACCESSIBILITY_FLAG = new CachedValueKeeper<Boolean>(TimeUnit.MINUTES.toMillis(2), false, () -> testTrialApiAvailability(JREBEL_ONLINE_REGISTRATION + "?ping"));

    static final CachedValueKeeper<Boolean> HOSTED_TRIAL_API_ACCESSIBILITY_FLAG = new CachedValueKeeper<Boolean>(TimeUnit.MINUTES.toMillis(2), false, () -> testTrialApiAvailability(JREBEL_ONLINE_REGISTRATION_CLS + "?ping"));

	/**
	 * The endpoint counts as reachable only when its JSON reply has "status" 0. An HTTP error
	 * arrives as that status code through makeJsonResponse, so it gives false, as do unparsable
	 * bodies and IO errors.
	 */
	private static boolean testTrialApiAvailability(String url) {
		try {
			JSONObject jsonObject = getApiJsonResponse(url);

			if (jsonObject.getLong("status") == 0) {
				return true;
			}

			log.debug("Trial ping for endpoint '{}' failed: {}", url, jsonObject.toString());
		} catch (Exception e) {
			log.error("Trial API accessibility check for endpoint '{}' failed: {}", url, e.getMessage());
		}

		return false;
	}

    /**
     * The Log argument is unused. This instance hook and the two below it only call the static
     * versions, and registerTrial goes through them, so a subclass can override them.
     */
    protected boolean isHostedTrial(Log log) {

		return isHostedTrial();
	}

	/**
	 * Any exception from the settings lookup or the flag refresh is logged and treated as "not
	 * hosted".
	 */
	static boolean isHostedTrial() {
		try {
			boolean hostedTrialRequested = RebelConf.getBooleanOrDefault("rebel.ide.hosted_trial", true);
			boolean hostedTrialAvailable = HOSTED_TRIAL_API_ACCESSIBILITY_FLAG.get();
			log.info("Hosted trial enabled: {}, hosted trial api available: {}", hostedTrialRequested, hostedTrialAvailable);
			return hostedTrialRequested && hostedTrialAvailable;
		} catch (Exception e) {
			log.error( "Error determining hosted trial availability. assuming not available.", e);
			return false;
		}
	}


	/**
	 * When not in hosted mode, this reports the other endpoint's ping result instead; an exception
	 * here yields false.
	 */
	public static boolean isTrialRegistrationAvailable() {
		try {
			return isHostedTrial()? HOSTED_TRIAL_API_ACCESSIBILITY_FLAG.get() : TRIAL_API_ACCESSIBILITY_FLAG.get();
		} catch (Exception ex) {
			return false;
		}
	}
    
	public static String getRegistrationApiEndpoint(boolean isHostedTrial) {

		return isHostedTrial? JREBEL_ONLINE_REGISTRATION_CLS : JREBEL_ONLINE_REGISTRATION;
	}

    protected JSONObject getApiJsonResponse(Log log, String url) throws IOException {
			return getApiJsonResponse(url);
	}
    
	protected JSONObject postApiJsonResponse(Log log, String url, JSONObject payload) throws IOException {
        return postApiJsonResponse(url, payload);
	}

	/**
	 * A null URL gives status -1 without a network call. A non-200 reply gives {"status": code,
	 * "content": reason phrase}, so callers read both outcomes the same way.
	 */
	static JSONObject getApiJsonResponse(String url) throws IOException {
        if (url == null) {
            return makeJsonResponse(-1, "Empty URL");
        } else {
            log.trace("getApiJsonResponse url=" + url);

            CloseableHttpClient httpclient = new HttpClientBuilder().build();
            ClassicHttpResponse response = httpclient.execute(new HttpGet(url));
            int statusCode = response.getCode();
            log.debug(url + " - status:" + statusCode);
            if (statusCode != HttpStatus.SC_OK) {
                IOUtils.closeQuietly(httpclient);
                return makeJsonResponse(statusCode, response.getReasonPhrase());
            } else {
                // Body lines are joined without separators before JSON parsing; JSON does not
                // depend on line breaks, so the parse result is the same.
                BufferedReader rd = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
                try {
                    StringBuilder result = new StringBuilder();
                    String line;
                    while ((line = rd.readLine()) != null) {
                        result.append(line);
                    }
                    EntityUtils.consume(response.getEntity());
                    log.trace("result " + result);
                    return new JSONObject(result.toString());
                } finally {
                    IOUtils.closeQuietly(rd);
                    IOUtils.closeQuietly(httpclient);
                }
            }
        }
	}

	static JSONObject postApiJsonResponse(String url, JSONObject payload) throws IOException {
        if (url == null) {
            return makeJsonResponse(-1, "Empty URL");
        } else {
            // The payload is written indented by 4 spaces for the trace log, and sent compact in
            // the request body.
            log.trace("postApiJsonResponse url='" + url + "' payload = " + payload.toString(4));

            try (CloseableHttpClient httpclient = new HttpClientBuilder().build()) {
                HttpPost post = new HttpPost(url);
                post.setEntity(new StringEntity(payload.toString(), ContentType.APPLICATION_JSON));

                // The response handler returns the parsed JSON, or the status/reason object for
                // non-200 replies, which mirrors the GET path.
                JSONObject response = httpclient.execute(post, httpResponse -> {
                    int statusCode = httpResponse.getCode();
                    log.debug(url + " - status:" + statusCode);
                    if (statusCode != HttpStatus.SC_OK) {
                        return makeJsonResponse(statusCode, httpResponse.getReasonPhrase());
                    } else {
                        BufferedReader rd = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()));
                        try {
                            StringBuilder result = new StringBuilder();
                            String line;
                            while ((line = rd.readLine()) != null) {
                                result.append(line);
                            }
                            EntityUtils.consume(httpResponse.getEntity());
                            log.trace("result " + result);
                            return new JSONObject(result.toString());
                        } finally {
                            IOUtils.closeQuietly(rd);
                            IOUtils.closeQuietly(httpclient);
                        }
                    }
                });
                return response;
            }
        }
	}

    /**
     * Carries what the activation callback needs: the HTTP method, the full URL and, for POST
     * only, the JSON body.
     */
    private static class RegistrationParams {
        public final String method;
        public final String url;
        public final JSONObject payload;

        RegistrationParams(String method, String url, @Nullable JSONObject payload) {
            this.method = method;
            this.url = url;
            this.payload = payload;
        }
    }

    public LicensingStatus registerTrial(TrialRegistrationFormData data, final Licensing licensing, JRebelLicensing jRebelLicensing) {
        boolean hostedTrial = isHostedTrial(log);

        String registrationApi = getRegistrationApiEndpoint(hostedTrial);

        // Only hosted registrations pass the e-mail as the user id to activateFromKey; otherwise
        // it is null.
        final String userId = hostedTrial ? data.getEmail() : null;
		final String registeredVia = data.getRegisteredVia();

        // For GET, the form data's string form and an optional registered_via parameter are
        // appended straight onto the endpoint URL.
        String registrationApiUrlWithFormData = registrationApi + data + (registeredVia != null ? "&registered_via=" + registeredVia : "");
        JSONObject registrationJson = data.toJson();
		registrationJson.put("registered_via", registeredVia);

        RegistrationParams registrationParameters = isHostedTrial(log) ? new RegistrationParams("POST", registrationApi, registrationJson)
                : new RegistrationParams("GET", registrationApiUrlWithFormData, null);

        return processOnlineTrial(jRebelLicensing.doActivationAction(registrationParams -> {
            try {
                JSONObject trialApiResponseJson;
                if (registrationParams.method.equals("GET")) {
                    trialApiResponseJson = getApiJsonResponse(log, registrationParams.url);
                } else {
                    trialApiResponseJson = postApiJsonResponse(log, registrationParams.url, registrationParams.payload);
                }
                // A successful reply carries the trial token in "content"; optString with a null
                // default lets a missing field reach the failure branch instead of throwing.
                String trialToken = trialApiResponseJson.optString("content", null);
                if (trialApiResponseJson.getLong("status") == 0 && trialToken != null) {
                    if (registeredVia != null) {
                            // The registered-via value is stored in preferences only after a
                            // successful reply, just before activation.
                            PreferencesWrapper.getInstance().getStringPref("registered-via", null).setValue(registeredVia);
                    }
                    return licensing.activateFromKey(trialToken, userId);
                } else {
                    log.debug(trialApiResponseJson.toString());
                    // This exception is caught by the catch below and rewrapped with its own
                    // message, still with code 3.
                    throw new Licensing.ActivationException(3, null, new LicensingMessage(trialApiResponseJson.toString()));
                }
            } catch (Exception e) {
                String overridenMessage = e.getMessage();
                if (e instanceof Licensing.ActivationException) {
                    Licensing.ActivationException ae = (Licensing.ActivationException) e;
                    log.debug("Failed to register trial: " + ae.getFaultCode() + ". " + ae);
                    // Fault code 18 is rewritten into a message naming the e-mail address and
                    // including "status":-4.
                    if (18 == ae.getFaultCode()) {
                        overridenMessage = "Email address '" + data.getEmail() + "' has already been used. \"status\":-4";
                    } else if (Licensing.ActivationException.isManagedLicensePendingException(ae)) {
                        log.debug("Trial registered. License Activation pending on email verification: {} {}", ae.getFaultCode(), ae.getErrorText());
                        // A managed-license pending exception is rethrown unchanged, so it is not
                        // turned into the generic code 3 failure.
                        throw ae;
                    }
                }
                log.debug("Failed to register trial: " + e);
                // Every other failure, including IO and JSON errors, leaves here as an
                // ActivationException with code 3 and the chosen message.
                throw new Licensing.ActivationException(3, null, new LicensingMessage(overridenMessage));
            }
        }, registrationParameters));
    }

    /**
     * Builds the same {"status", "content"} shape that the endpoints return, so error replies and
     * real replies are checked with the same status test.
     */
    protected static JSONObject makeJsonResponse(long statusCode, String content) {
        JSONObject result = new JSONObject();
        result.put("status", statusCode);
        result.put("content", content);
        return result;
    }

	/**
	 * Resets both cached availability flags, so the next check is not limited to a value kept
	 * within the two-minute window.
	 */
	public static void resetFlag() {
		TRIAL_API_ACCESSIBILITY_FLAG.reset();
		HOSTED_TRIAL_API_ACCESSIBILITY_FLAG.reset();
	}

	public static LicensingStatus processOnlineTrial(LicensingStatus result) {
		// The result is returned unchanged; the connectivity message is sent only when it is a
		// valid evaluation.
		if (JRebelLicensingImpl.isValidEvaluation(result)) {
			JRebelLicensingImpl.sendConnectivityMessage(false);
		}

		return result;
	}

}
