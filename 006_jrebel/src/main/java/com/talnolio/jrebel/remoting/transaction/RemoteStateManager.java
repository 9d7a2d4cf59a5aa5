package com.talnolio.jrebel.remoting.transaction;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Remoting state kept per project (of the IDE's type T) and server URL while the IDE runs: the
 * hashes of the files the server last received and the deployment id the server gave.
 */
public class RemoteStateManager<T> {

  private final Map<T, Map<URI, Map<String, String>>> hashCaches = new ConcurrentHashMap<T, Map<URI, Map<String, String>>>();
  private final Map<T, Map<URI, String>> deploymentIds = new ConcurrentHashMap<T, Map<URI, String>>();

  /**
   * Creates both map levels on first use. computeIfAbsent on ConcurrentHashMap is atomic, so
   * concurrent callers share one live map and update it in place.
   */
  public Map<String, String> getHashCache(T project, URI url) {
    return hashCaches.computeIfAbsent(project, p -> new ConcurrentHashMap<URI, Map<String, String>>())
        .computeIfAbsent(url, u -> new ConcurrentHashMap<String, String>());
  }

  /** Forgets what every server received from the project, so the next sync sends all its files. */
  public void removeHashCache(T project) {
    hashCaches.remove(project);
  }

  /**
   * Creates nothing, and returns null when no id was stored.
   */
  public String getDeploymentId(T project, URI url) {
    Map<URI, String> ids = deploymentIds.get(project);
    return ids == null ? null : ids.get(url);
  }

  public void setDeploymentId(T project, URI url, String deploymentId) {
    Map<URI, String> ids = deploymentIds.computeIfAbsent(project, p -> new ConcurrentHashMap<URI, String>());
    // ConcurrentHashMap takes no null values, so a null id clears the stored one.
    if (deploymentId == null) {
      ids.remove(url);
    } else {
      ids.put(url, deploymentId);
    }
  }
}
