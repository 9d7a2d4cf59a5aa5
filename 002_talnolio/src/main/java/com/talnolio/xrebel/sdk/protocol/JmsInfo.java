/*
 * Source description of a JMS message: listener and message class, destination, type, text, and
 * headers, properties and map entries as Pair lists. The two public constructors differ only in
 * whether a listener class is given. Since toString and labelString show just the listener class,
 * an instance from the shorter constructor labels itself null.
 */
package com.talnolio.xrebel.sdk.protocol;

import java.util.List;

public class JmsInfo extends SourceInfo {

    public final String listenerClassName;

    public final String messageClassName;

    public final String destination;

    /**
     * Headers here are lists of Pair, while HttpQueryInfo uses arrays.
     */
    public final List<Pair> headers;

    public final List<Pair> properties;

    public final String messageType;

    public final String messageText;

    public final List<Pair> messageMap;

    private JmsInfo() {
        super();
        this.listenerClassName = null;
        this.messageClassName = null;
        this.destination = null;
        this.headers = null;
        this.properties = null;
        this.messageType = null;
        this.messageText = null;
        this.messageMap = null;
    }

    public JmsInfo(String messageClassName, String messageType, String destination, List<Pair> headers, List<Pair> properties, String messageText, List<Pair> messageMap) {
        super(SourceInfoType.jms);
        // With no listener known, labelString returns null for this instance.
        this.listenerClassName = null;
        this.messageClassName = messageClassName;
        this.destination = destination;
        this.headers = headers;
        this.properties = properties;
        this.messageType = messageType;
        this.messageText = messageText;
        this.messageMap = messageMap;
    }

    /**
     * Parameter order differs from field order: messageType comes before destination, so swapping
     * those two strings still compiles.
     */
    public JmsInfo(String listenerClassName, String messageClassName, String messageType, String destination, List<Pair> headers, List<Pair> properties, String messageText, List<Pair> messageMap) {
        super(SourceInfoType.jms);
        this.listenerClassName = listenerClassName;
        this.messageClassName = messageClassName;
        this.destination = destination;
        this.headers = headers;
        this.properties = properties;
        this.messageType = messageType;
        this.messageText = messageText;
        this.messageMap = messageMap;
    }

    @Override
    public String toString() {
        return "JmsInfo [listenerClassName=" + listenerClassName + "]";
    }

    @Override
    public String labelString() {
        return listenerClassName;
    }

}
