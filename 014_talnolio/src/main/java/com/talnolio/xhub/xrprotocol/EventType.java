/*
 * The constants are lowercase, so name() and valueOf() use strings like "http".
 */
package com.talnolio.xhub.xrprotocol;

public enum EventType {
  http,
  quartz,
  jms,
  scheduler,
  custom,
  rmi,
  redis,
  sql,
  mongodb,
  cassandra,
  neo4j,
  hbase,
  dynamodb,
  rabbitmq,
  exception,
}
