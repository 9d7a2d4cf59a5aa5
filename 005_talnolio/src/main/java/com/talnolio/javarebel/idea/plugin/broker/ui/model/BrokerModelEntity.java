package com.talnolio.javarebel.idea.plugin.broker.ui.model;

/**
 * Every entity in Broker model must implement this interface.
 */
public interface BrokerModelEntity {

}
