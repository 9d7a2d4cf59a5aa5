/*
 * Query record for a JMS message, with the type fixed to jms, no processed query, and the message
 * details kept in a JmsInfo.
 */
package com.talnolio.xrebel.sdk.protocol;

public class JmsIOQueryData extends IOQueryData {

    public final JmsInfo jmsInfo;

    private JmsIOQueryData() {
        this.jmsInfo = null;
    }

    public JmsIOQueryData(String id, long timestamp, long ms, String rawQuery, int[] lineNumbers, String driverName, String dataAccessFramework, String exceptionId, JmsInfo jmsInfo) {
        super(id, QueryType.jms, timestamp, ms, rawQuery, null, driverName, dataAccessFramework, exceptionId, lineNumbers);
        this.jmsInfo = jmsInfo;
    }

}
