/*
 * Model for one broker connection. The constructor configures and builds an IdeAgent, takes the
 * URLs, display name and token from the agent's connection config, and registers a
 * BrokerConnectionStatusHandler with the agent. The setters for connection state, broker info and
 * the untrusted certificate refresh the linked BrokerNode once one is attached, and the node sets
 * that link itself. Zones live in a synchronized list that the tree node reads to build its
 * children. Equality and hashing use only the connection URL.
 */
package com.talnolio.javarebel.idea.plugin.broker.ui.model;

import com.talnolio.broker.agent.ConnectionStatus;
import com.talnolio.broker.agent.ide.IdeAgent;
import com.talnolio.broker.protocol.model.BrokerInfo;
import com.talnolio.javarebel.idea.plugin.broker.BrokerConnectionStatusHandler;

import java.net.URI;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.function.Consumer;

public class Broker implements BrokerModelEntity {

    private final String urlString;
    private final URI url;
    private final URI brokerUrl;
    private final String authToken;
    private final String name;
    /**
     * Wrapped with Collections.synchronizedList, so single add and remove calls from different
     * threads are serialized.
     */
    private final List<Zone> zones = Collections.synchronizedList(new ArrayList<>());
    /**
     * Set by the BrokerNode constructor and null until then, so every refresh below checks it for
     * null first.
     */
    public BrokerNode node;
    private IdeAgent ideAgent;
    /**
     * Display text derived from connectionState plus an optional cause; the constructor's
     * setConnectionState call replaces "unknown" with "Disconnected".
     */
    private String connectionStatus = "unknown";
    private ConnectionStatus connectionState = ConnectionStatus.DISCONNECTED;
    private BrokerInfo brokerInfo;
    public X509Certificate untrustedCertificate;
    private List<X509Certificate> sessionCertificates = new ArrayList<>();

    public void setUntrustedCertificate(X509Certificate untrustedCertificate) {
        this.untrustedCertificate = untrustedCertificate;
        if (node != null) {
            node.updateCertVisibility();
        }
    }

    public List<X509Certificate> getSessionCertificates() {
        return sessionCertificates;
    }

    public void setSessionCertificates(List<X509Certificate> certificates) {
        sessionCertificates = certificates;
    }

    public Broker(String urlString, Consumer<IdeAgent.Builder> builderConsumer) {
        IdeAgent.Builder builder = IdeAgent.builder();
        builderConsumer.accept(builder);
        // Sends broker info from the agent into updateBrokerInfo; it is set after the caller's
        // customizations have run on the builder.
        builder.brokerInfoConsumer(this::updateBrokerInfo);

        this.ideAgent = builder.build();
        this.urlString = urlString;
        this.url = ideAgent.getConnectionConfig().getUrl();
        this.brokerUrl = ideAgent.getConnectionConfig().getBrokeUrl();
        this.name = brokerUrl.getHost() + brokerUrl.getPath();
        this.authToken = ideAgent.getConnectionConfig().getAuthToken();
        this.ideAgent.registerBrokerConnectionListener(new BrokerConnectionStatusHandler(this));
        // No node exists yet, so this only sets the text to "Disconnected" and triggers no
        // refresh.
        setConnectionState(ConnectionStatus.DISCONNECTED, null);
    }

    private void updateBrokerInfo(BrokerInfo brokerInfo) {
        this.brokerInfo = brokerInfo;
        if (node != null) {
            node.updateContent();
        }
    }

    public String getUrlString() {
        return urlString;
    }

    public URI getUrl() {
        return url;
    }

    public URI getBrokerUrl() {
        return brokerUrl;
    }

    public IdeAgent getIdeAgent() {
        return ideAgent;
    }

    public void setIdeAgent(IdeAgent ideAgent) {
        this.ideAgent = ideAgent;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getName() {
        return name;
    }

    public int getHttpProxyPort() {
        return ideAgent.getHttpGateway().getPort();
    }

    public BrokerInfo getBrokerInfo() {
        return brokerInfo;
    }

    public String getConnectionStatus() {
        return connectionStatus;
    }

    /**
     * Use this method to set new connection status
     *
     * @param connectionState the connection status
     * @param cause           cause ( can be null)
     */
    public void setConnectionState(ConnectionStatus connectionState, Throwable cause) {
        // The old values are kept so the node refreshes only on a real change; e.g. two
        // RECONNECTING calls with different cause messages both refresh, but a repeated CONNECTED
        // call does not.
        ConnectionStatus oldConnectionState = this.connectionState;
        String oldConnectionStatus = this.connectionStatus;
        this.connectionState = connectionState;
        switch (connectionState) {
            case CONNECTED:
                connectionStatus = "Connected";
                break;
            case DISCONNECTED:
                connectionStatus = "Disconnected" + (cause != null ? " - " + cause.getMessage() : "");
                break;
            case CONNECTING:
                connectionStatus = "Connecting...";
                break;
            case RECONNECTING:
                // RECONNECTING is shown as "Failed" with the cause; BrokerNode adds the
                // "Reconnecting automatically" line on its own.
                connectionStatus = "Failed" + (cause != null ? " Cause: " + cause.getMessage() : "");
                break;
            default:
                throw new IllegalStateException("Unexpected status: " + connectionStatus);
        }

        boolean isDirty = !oldConnectionState.equals(connectionState) || !oldConnectionStatus.equals(connectionStatus);
        if (node != null && isDirty) {
            node.updateContent();
        }
    }

    public ConnectionStatus getConnectionState() {
        return connectionState;
    }

    public List<Zone> getZones() {
        return zones;
    }

    /**
     * Returns the live list, not a copy, so callers see later additions and removals.
     */
    public List<Zone> addZone(Zone zone) {
        zones.add(zone);
        return zones;
    }

    public List<Zone> removeZone(Zone zone) {
        zones.remove(zone);
        return zones;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        Broker broker = (Broker) o;
        // Only the URL from the connection config counts, so two brokers with the same URL are
        // equal even if their tokens differ.
        return Objects.equals(url, broker.url);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(url);
    }

    public Zone getZone(String zoneId) {
        // Returns null when no zone has the id; if ids repeat, the first match in list order wins.
        return zones.stream().filter(zone -> zone.getId().equals(zoneId)).findFirst().orElse(null);
    }
}
