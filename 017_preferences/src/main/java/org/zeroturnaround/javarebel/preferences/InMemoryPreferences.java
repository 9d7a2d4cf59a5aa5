/*
 * Holds preferences in a private HashMap with no persistence. Both the constructor and snapshot
 * copy the map, so later changes on either side stay separate. A transaction replaces the map with
 * whatever the transaction's apply method returns.
 */
package org.zeroturnaround.javarebel.preferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class InMemoryPreferences extends AbstractPreferences {

  private Map<String, byte[]> map;

  public InMemoryPreferences() {
    this.map = new HashMap<String, byte[]>();
  }

  public InMemoryPreferences(Map<String, byte[]> map) {
    this.map = new HashMap<String, byte[]>(map);
  }

  public List<String> keys() {
    return new ArrayList<String>(map.keySet());
  }

  public boolean containsKey(String key) {
    return map.containsKey(key);
  }

  public byte[] getBytes(String key) {
    return map.get(key);
  }

  @Override
  public PreferencesSnapshot snapshot() {
    return new PreferencesSnapshot(new InMemoryPreferences(map));
  }

  protected void doRun(PreferencesTransaction op) {
    this.map = op.apply(map);
  }

  @Override
  public String toString() {
    return String.valueOf(map);
  }
  
}
