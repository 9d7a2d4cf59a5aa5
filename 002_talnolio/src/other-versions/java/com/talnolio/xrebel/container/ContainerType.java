/*
 * Pairs a detected server type and an optional version hint, such as "7" or "LIBERTY", with the
 * jar its probe resource came from.
 */
package com.talnolio.xrebel.container;

import com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator.dsl.ServerType;
import com.talnolio.xrebel.sdk.util.ResourceUtils;

import java.io.File;
import java.net.URL;

public class ContainerType {
  public final File jarFile;
  public final ServerType type;
  public final String version;

  public ContainerType(URL url, ServerType type, String version) {
    this.jarFile = resolveJar(url);
    this.type = type;
    this.version = version;
  }

  /**
   * jarFile stays null unless the URL is a jar URL, so a class found in a plain directory yields
   * no jar.
   */
  private File resolveJar(URL url) {
    if (url != null && ResourceUtils.isJarURL(url)) {
      return ResourceUtils.getFile(ResourceUtils.extractJarFileURL(url));
    }
    return null;
  }

  @Override
  public String toString() {
    return String.format("{jar=%s, type=%s, version=%s}", this.jarFile, this.type, this.version);
  }
}
