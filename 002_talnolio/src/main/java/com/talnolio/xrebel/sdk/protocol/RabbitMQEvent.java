/*
 * Query record for a RabbitMQ message. Unlike the JMS record, the caller supplies the query type,
 * and the message details sit in a RabbitMessageInfo.
 */
package com.talnolio.xrebel.sdk.protocol;

public class RabbitMQEvent extends IOQueryData {

    public final RabbitMessageInfo rabbitInfo;

    private RabbitMQEvent() {
        this.rabbitInfo = null;
    }

    /**
     * rabbitMessageInfo comes right after duration, ahead of the query strings.
     */
    public RabbitMQEvent(String id, QueryType type, long timestamp, long duration, RabbitMessageInfo rabbitMessageInfo, String rawQuery, String processedQuery, int[] lineNumbers, String driverName, String dataAccessFramework, String exceptionId) {
        super(id, type, timestamp, duration, rawQuery, processedQuery, driverName, dataAccessFramework, exceptionId, lineNumbers);
        this.rabbitInfo = rabbitMessageInfo;
    }
}
