/*
 * Stores the list of broker URLs and auth tokens as one JSON string in IDE storage. save reads
 * every Broker from BrokerService and writes {"BrokerServers":[{"url":...,"authtoken":...}]}. load
 * parses that string back, turns each entry into a BrokerConfiguration through fromJson, and
 * registers each one with BrokerService through addBroker. Instances are immutable value holders
 * used in this round trip.
 */
package com.talnolio.javarebel.idea.plugin.broker.ui.model;

import com.talnolio.javarebel.idea.plugin.broker.BrokerService;
import com.talnolio.javarebel.idea.plugin.util.ServiceUtil;
import com.talnolio.jrebel.ide.common.IdeInstance;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.zeroturnaround.jrebel.client.logger.Log;

public class BrokerConfiguration {
    private static final Log log = Log.getInstance(BrokerConfiguration.class);

    private final String url;
    private final String authToken;

    private static final String SETTINGS_KEY = "com.talnolio.jrebel.ide.BrokerServers";
    private static final String JSON_KEY_ROOT = "BrokerServers";
    private static final String JSON_KEY_URL = "url";
    private static final String JSON_KEY_AUTHTOKEN = "authtoken";

    public BrokerConfiguration(String url, String authToken) {
        this.url = url;
        this.authToken = authToken;
    }

    public String getUrl() {
        return this.url;
    }

    public String getAuthToken() {
        return this.authToken;
    }

    public static void load() {
        List<BrokerConfiguration> brokers = new ArrayList<>();
        // A null or empty string means nothing has been stored, and load then does nothing.
        String brokersAsString = IdeInstance.getInstance().storage().getString(SETTINGS_KEY);
        log.info("loaded BrokerConfiguration data");
        if (brokersAsString != null && !brokersAsString.isEmpty()) {
            try {
                JSONObject root = new JSONObject(brokersAsString);
                // root.get throws JSONException when the key is missing; the catch below logs it.
                JSONArray brokersArray = (JSONArray) root.get(JSON_KEY_ROOT);

                if (brokersArray == null) {
                    return;
                }
                for (Object brokerConfObject : brokersArray) {
                    // Each element is cast to JSONObject; entries without a url come back null and
                    // are skipped.
                    BrokerConfiguration broker = fromJson((JSONObject) brokerConfObject);
                    if (broker != null) {
                        log.info("loaded broker from storage. Url={}", broker.getUrl());
                        brokers.add(broker);
                    }
                }
            } catch (JSONException e) {
                // Brokers parsed before the error stay in the list and are still registered below.
                log.error("Couldn't parse BrokerConfiguration data", e);
            }

            if (brokers.size() == 0) {
                return;
            }

            BrokerService service = ServiceUtil.FACTORY.getApplicationService(BrokerService.class);
            for (BrokerConfiguration brokerConfiguration : brokers) {
                log.info("registering broker {} with service", brokerConfiguration.getUrl());
                try {
                    // Each broker is registered in its own try block, so one failure does not stop
                    // the rest.
                    service.addBroker(brokerConfiguration);
                } catch (Exception e) {
                    log.error("failed to register broker", e);
                }
            }
        }
    }

    public static void save() {
        BrokerService service = ServiceUtil.FACTORY.getApplicationService(BrokerService.class);
        Collection<Broker> brokers = service.getBrokers();

        JSONObject root = new JSONObject();
        JSONArray brokersJson = new JSONArray();
        for (Broker broker : brokers) {
            // Uses the URL string the broker was created with, not the parsed URI, so the saved
            // text matches what was entered or loaded.
            BrokerConfiguration brokerConf = new BrokerConfiguration(broker.getUrlString(), broker.getAuthToken());
            brokersJson.put(brokerConf.toJson());
        }
        root.put(JSON_KEY_ROOT, brokersJson);
        log.info("Saving BrokerConfiguration data for {} brokers", brokers.size());
        IdeInstance.getInstance().storage().setString(SETTINGS_KEY, root.toString());
    }

    private JSONObject toJson() {
        JSONObject json = new JSONObject();
        // Null fields are left out rather than written as JSON null; fromJson reads a missing key
        // back as null.
        if (url != null) {
            json.put(JSON_KEY_URL, url);
        }
        if (authToken != null) {
            json.put(JSON_KEY_AUTHTOKEN, authToken);
        }
        return json;
    }

    private static BrokerConfiguration fromJson(JSONObject json) {
        String urlString = json.optString(JSON_KEY_URL, null);
        String authTokenString = json.optString(JSON_KEY_AUTHTOKEN, null);

        if (urlString == null) {
            return null;
        }
        // Strip "/ide/connect" from stored broker URLs.
        if (urlString.contains("/ide/connect")) {
            urlString = urlString.replace("/ide/connect", "");
        }

        return new BrokerConfiguration(urlString, authTokenString);
    }
}
