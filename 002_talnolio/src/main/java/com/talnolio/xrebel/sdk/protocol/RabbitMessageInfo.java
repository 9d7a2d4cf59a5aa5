/*
 * Source description of a consumed RabbitMQ message: consumer class and tag, exchange, routing
 * key, body, and properties and headers as Pair lists. It does not override labelString, so its
 * label is SourceInfo's default null.
 */
package com.talnolio.xrebel.sdk.protocol;

import java.util.List;

public class RabbitMessageInfo extends SourceInfo {

    public final String consumerClass;

    public final String exchange;

    public final String routingKey;

    public final String consumerTag;

    public final String body;

    public final List<Pair> properties;

    public final List<Pair> headers;


    private RabbitMessageInfo() {
        // Unlike the other source types, even the no-argument constructor sets the rabbitmq type.
        super(SourceInfoType.rabbitmq);
        this.consumerClass = null;
        this.exchange = null;
        this.routingKey = null;
        this.consumerTag = null;
        this.body = null;
        this.properties = null;
        this.headers = null;
    }

    public RabbitMessageInfo(String consumerClass, String exchange, String routingKey, String consumerTag, String body, List<Pair> properties, List<Pair> headers) {
        super(SourceInfoType.rabbitmq);
        this.consumerClass = consumerClass;
        this.exchange = exchange;
        this.routingKey = routingKey;
        this.consumerTag = consumerTag;
        this.body = body;
        this.properties = properties;
        this.headers = headers;
    }


}
