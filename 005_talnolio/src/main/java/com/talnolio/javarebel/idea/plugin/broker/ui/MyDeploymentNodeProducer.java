/*
 * Declares a factory for a tree node built from a server connection and a broker;
 * BrokerServiceViewContributor implements it.
 */
package com.talnolio.javarebel.idea.plugin.broker.ui;

import com.intellij.ide.util.treeView.AbstractTreeNode;
import com.intellij.remoteServer.runtime.ServerConnection;
import com.talnolio.javarebel.idea.plugin.broker.ui.model.Broker;

public interface MyDeploymentNodeProducer {

  AbstractTreeNode<?> createDeploymentNode(ServerConnection<?> connection, Broker broker);

}
