/*
 * Tree node for one Broker. The constructor links itself into the broker so that changes on the
 * broker side call updateContent. Its children are one ZoneNode per zone that passes a filter
 * taken from the rebel.ide.broker.zonefilter setting, and its label and icon follow the connection
 * state. A BrokerNodeViewPanel and its console are created lazily by whichever of
 * getConsoleComponent or getConsolePanelComponent runs first, and both reuse them afterwards.
 * updateContent redraws the console text and the presentation through
 * SwingUtils.safeSwingOperation.
 */
package com.talnolio.javarebel.idea.plugin.broker.ui.model;

import com.intellij.execution.ui.ConsoleView;
import com.intellij.execution.ui.ConsoleViewContentType;
import com.intellij.ide.projectView.PresentationData;
import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.openapi.project.Project;
import com.intellij.ui.components.JBPanel;
import com.talnolio.broker.agent.ConnectionStatus;
import com.talnolio.broker.protocol.model.BrokerInfo;
import com.talnolio.javarebel.conf.RebelConf;
import com.talnolio.javarebel.idea.plugin.broker.ui.BrokerNodeViewPanel;
import com.talnolio.javarebel.idea.plugin.broker.ui.MyDeploymentNodeProducer;
import com.talnolio.javarebel.idea.plugin.ui.RebelImage;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.ide.common.utils.SwingUtils;

public class BrokerNode extends AbstractTreeNode<BrokerModelEntity> implements BrokerTreeNode {
    protected final MyDeploymentNodeProducer myNodeProducer;
    protected final Broker broker;
    protected ConsoleView consoleView;
    protected BrokerNodeViewPanel panel;
    private final IZoneFilter zoneFilter;

    public BrokerNode(Project project, @NotNull BrokerModelEntity value, MyDeploymentNodeProducer nodeProducer) {
        super(project, value);
        this.myNodeProducer = nodeProducer;
        this.broker = (Broker) value;
        // The broker keeps a direct reference to its node so it can refresh the node's presentation.
        this.broker.node = this;

        // A comma-separated list of substrings; when it is unset or blank, every zone is shown.
        String configuredZoneFilter = RebelConf.getString("rebel.ide.broker.zonefilter", null);
        if (configuredZoneFilter != null && !configuredZoneFilter.trim().isEmpty()) {
            this.zoneFilter = new SyspropFilter(configuredZoneFilter);
        } else {
            this.zoneFilter = new AcceptAllFilter();
        }
    }

    @NotNull
    @Override
    public Collection<? extends AbstractTreeNode<?>> getChildren() {
        // Builds new ZoneNode objects on every call, as a snapshot of the broker's zones at that
        // moment.
        List<AbstractTreeNode<?>> children = new ArrayList<>();
        for (Zone zone : this.broker.getZones()) {
            if (!this.zoneFilter.accept(zone.getId())) {
                continue;
            }
            ZoneNode node = new ZoneNode(this.getProject(), zone, myNodeProducer);
            children.add(node);
            node.setParent(this);
        }
        return children;
    }

    @Override
    protected void update(@NotNull PresentationData presentationData) {
        presentationData.setPresentableText(broker.getName());

        // Only CONNECTED shows green; CONNECTING, RECONNECTING and DISCONNECTED all show red.
        if (broker.getConnectionState().equals(ConnectionStatus.CONNECTED)) {
            presentationData.setIcon(RebelImage.BROKER_BROKER_GREEN.getIcon());
        } else {
            presentationData.setIcon(RebelImage.BROKER_BROKER_RED.getIcon());
        }
    }

    @Override
    public String getDisplayName() {
        return broker.getName();
    }

    @Override
    public ConsoleView getConsoleComponent(Project project) {
        // Both lazy getters create the panel and the console together, so each one returns parts
        // of the same panel whichever runs first.
        if (this.consoleView != null) {
            return this.consoleView;
        }
        this.panel = new BrokerNodeViewPanel(project, this.broker);
        this.consoleView = panel.getConsoleView();
        consoleView.setOutputPaused(false);
        // Fills the new console right away instead of waiting for the next broker change.
        updateContent();
        return this.consoleView;
    }

    public JBPanel getConsolePanelComponent(Project project) {
        if (this.panel != null) {
            return this.panel;
        }
        this.panel = new BrokerNodeViewPanel(project, this.broker);
        this.consoleView = panel.getConsoleView();
        consoleView.setOutputPaused(false);
        updateContent();
        return this.panel;
    }

    @Override
    public void updateContent() {
        SwingUtils.safeSwingOperation(() -> {
            if (consoleView != null) {
                // Clears and then reprints, so repeated calls leave one current block of text
                // instead of appending.
                consoleView.clear();
                consoleView.print("Broker URL: ", ConsoleViewContentType.NORMAL_OUTPUT);
                consoleView.print("" + broker.getBrokerUrl(), ConsoleViewContentType.SYSTEM_OUTPUT);
                // Printed on the same line as the URL; it is empty unless the broker is connected
                // and its broker info reports it unlicensed.
                consoleView.print(getLicenseError() + "\n", ConsoleViewContentType.ERROR_OUTPUT);
                consoleView.print("Connection status: ", ConsoleViewContentType.NORMAL_OUTPUT);
                consoleView.print(broker.getConnectionStatus() + "\n", ConsoleViewContentType.SYSTEM_OUTPUT);
                if (ConnectionStatus.RECONNECTING.equals(broker.getConnectionState())) {
                    consoleView.print("Reconnecting automatically...\n", ConsoleViewContentType.LOG_INFO_OUTPUT);
                }
            }
            // Refreshes the icon and label even when no console has been created yet.
            update(getPresentation());
        });
    }

    /**
     * e.g. a connected broker whose info is unlicensed with the message "expired" gives "
     * (Unlicensed: expired)".
     */
    private String getLicenseError() {
        BrokerInfo brokerInfo = broker.getBrokerInfo();
        if (brokerInfo == null || broker.getConnectionState() != ConnectionStatus.CONNECTED) return "";
        if (!brokerInfo.isLicensed()) {
            return " (Unlicensed: " + brokerInfo.getLicenseStatusMessage() + ")";
        }
        return "";
    }

    public Broker getBroker() {
        return this.broker;
    }

    public void updateCertVisibility() {
        if (this.panel != null) {
            this.panel.updateCertVisibility();
        }
    }

    /**
     * Prints a separate "License error:" line, and prints nothing for a null console, a null or
     * disconnected broker, missing broker info, or a licensed broker.
     */
    static void printLicenseError(ConsoleView consoleView, Broker broker) {
        if (consoleView == null) return;
        if (broker == null || broker.getConnectionState() != ConnectionStatus.CONNECTED) return;
        if (broker.getBrokerInfo() == null) return;

        if (!broker.getBrokerInfo().isLicensed()) {
            consoleView.print("License error: " + broker.getBrokerInfo().getLicenseStatusMessage() + "\n\n", ConsoleViewContentType.ERROR_OUTPUT);
        }
    }

    private interface IZoneFilter {
        boolean accept(String zoneId);
    }

    private static class AcceptAllFilter implements IZoneFilter {
        @Override
        public boolean accept(String zoneId) {
            return true;
        }
    }

    private static class SyspropFilter implements IZoneFilter {
        private final List<String> acceptedZones;

        SyspropFilter(String configuredZoneFilter) {
            // split keeps the entries exactly as written; e.g. "dev,qa" accepts "dev-1" and
            // "qa-eu", but with "dev, qa" the second entry is " qa" including the space.
            acceptedZones = Arrays.stream(configuredZoneFilter.split(",")).collect(Collectors.toList());
        }

        @Override
        public boolean accept(String zoneId) {
            for (String acceptedZone : this.acceptedZones) {
                // Uses a substring match, not equality, so one entry can accept many zone ids.
                if (zoneId.contains(acceptedZone)) {
                    return true;
                }
            }
            return false;
        }
    }
}
