/*
 * Holds the result of one server detection: the home directory, server type and version, plus
 * optional files and attribute lists. toString joins the type's display name and the version text,
 * for example "Tomcat 8.5".
 */
package com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl;

import com.talnolio.xrebel.NullChecks;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Representation of a container detection result.
 *
 * @see ServerTypeDetector
 */
public class ContainerInfo {

  private final ServerVersion serverVersion;
  private final ServerType serverType;
  private final File serverHome;
  private final File[] files;
  private final Map<String, List<String>> attributes;
  
  public ContainerInfo(File serverHome, ServerType serverType, ServerVersion serverVersion, File[] files) {
    // Passes null attributes on to the full constructor, which stores them as an empty map.
    this(serverHome, serverType, serverVersion, files, null);
  }

  public ContainerInfo(File serverHome, ServerType serverType, ServerVersion serverVersion, File[] files, Map<String, List<String>> attributes) {
    // Home, type and version are required; files and attributes may be null.
    NullChecks.requireAllNonNull(serverHome, serverType, serverVersion);
    this.serverVersion = serverVersion;
    this.serverType = serverType;
    this.serverHome = serverHome;
    // Cloned so later changes to the caller's array do not show here; null stays null.
    this.files = files == null ? null : files.clone();

    if (attributes != null) {
      // The map is copied and then wrapped read-only, so later changes to the caller's map do not
      // show here.
      this.attributes = Collections.unmodifiableMap(new HashMap<>(attributes));
    } else {
      this.attributes = Collections.emptyMap();
    }
  }

  public File getServerHome() {
    return serverHome;
  }

  public File[] getFiles() {
    return files;
  }

  public ServerVersion getVersion() {
    return serverVersion;
  }

  public ServerType getServerType() {
    return serverType;
  }

  @Override
  public String toString() {
    return serverType.getDisplayName() + " " + serverVersion.toString();
  }
}
