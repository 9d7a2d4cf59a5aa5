package com.talnolio.xrebel.container;

import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.ServerType;
import com.talnolio.xrebel.util.ResourceUtils;

import java.io.File;
import java.net.URL;

/**
 * Where a container class was found, plus the type and optional version hint attached to that
 * check.
 */
public class ContainerType {
  public final File       jarFile;                 // file where found
  public final ServerType serverType;              // type of server
  public final String     version;                  // server version in string format

  // Creates a container type by url, type and version
  public ContainerType(URL fileUrl, ServerType serverType, String version) {
    this.jarFile = findJarFile(fileUrl);
    this.serverType = serverType;
    this.version = version;
  }

  /**
   * Returns null for a null or non-jar URL, so jarFile is null for classes found in a plain
   * directory.
   */
  private File findJarFile(URL fileUrl) {
    if (fileUrl != null && ResourceUtils.isJarURL(fileUrl)) {
      return ResourceUtils.getFile(ResourceUtils.extractJarFileURL(fileUrl));
    }
    return null;
  }

  @Override
  public String toString() {
    return String.format("{jar=%s, type=%s, version=%s}", jarFile, serverType, version);
  }
}
