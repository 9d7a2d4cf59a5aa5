package org.zeroturnaround.jrebel.client.nightly;

/** The latest nightly build of the agent as the build service names it: its version and archive. */
public class NightlyDto {

  private final String version;
  private final String url;

  /**
   * The version becomes part of the folder name nightly-<version>.
   */
  public NightlyDto(String version, String url) {
    this.version = version;
    this.url = url;
  }

  public String getVersion() {
    return version;
  }

  public String getUrl() {
    return url;
  }
}
