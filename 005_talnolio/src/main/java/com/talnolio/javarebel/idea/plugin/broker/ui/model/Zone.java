/*
 * Groups the Jvm entries that belong to one Broker zone, keyed by JVM id in a synchronized map
 * that preserves insertion order. Every list it hands out is a new ArrayList snapshot, so callers
 * can iterate it without holding the map's lock and never see later changes. Equality uses id and
 * broker only.
 */
package com.talnolio.javarebel.idea.plugin.broker.ui.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Zone implements BrokerModelEntity {
  private String id;
  private String name;
  private final Broker broker;
  private final Map<String, Jvm> jvms = Collections.synchronizedMap(new LinkedHashMap<>()); // Keeps the order of insertion

  public Zone(String id, String name, Broker broker) {
    this.id = id;
    this.name = name;
    this.broker = broker;
  }

  public String getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public Broker getBroker() {
    return broker;
  }

  public List<Jvm> getJvms() {
    // Copies the values into a new list; changing the returned list does not change the zone.
    return new ArrayList<>(jvms.values());
  }

  public List<Jvm> addJvm(Jvm jvm) {
    // A JVM whose id is already present replaces the old entry but keeps that entry's original
    // position in the order.
    jvms.put(jvm.getId(), jvm);
    return getJvms();
  }

  public List<Jvm> removeJvm(String id) {
    // Removing an unknown id changes nothing; the current snapshot is still returned.
    jvms.remove(id);
    return getJvms();
  }

  public Jvm getJvm(String jvmId) {
    // Returns null when no JVM has that id.
    return jvms.get(jvmId);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    Zone that = (Zone) o;
    return Objects.equals(id, that.id) &&
        Objects.equals(broker, that.broker);
  }

  @Override
  public int hashCode() {
    return Objects.hash(id, broker);
  }
}
