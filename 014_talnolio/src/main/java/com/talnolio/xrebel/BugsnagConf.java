/*
 * Gathers the settings for error reporting: the API keys, endpoint, enabled flag and metadata
 * passed in, plus build details read once from the runtime object, a build URL taken from the
 * environment, and a numeric version code derived from the version string. Every field is final
 * and set in the constructor, so a changed configuration needs a new instance.
 */
package com.talnolio.xrebel;

import java.util.Map;

public class BugsnagConf {
  public final boolean enabled;
  public final String stagingApiKey;
  public final String productionApiKey;
  public final String endpoint;
  public final String id;
  public final String version;
  public final String buildUUID;
  public final String commitId;
  public final String jenkinsUrl;
  public final Integer versionCode;
  public final boolean release;
  public final String guid;
  public final Map<String, Object> runtimeMetadata;
  public final Map<String, String> jrebelMetadata;

  public BugsnagConf(String stagingApiKey, String productionApiKey, String endpoint, boolean enabled, String guid,
      XRebelRuntime rt, Map<String, Object> runtimeMetadata, Map<String, String> jrebelMetadata) {
    this.stagingApiKey = stagingApiKey;
    this.productionApiKey = productionApiKey;
    this.endpoint = endpoint;
    this.enabled = enabled;
    this.guid = guid;
    this.version = rt.getVersion();
    this.buildUUID = rt.getBuildUUID();
    this.commitId = rt.getCommitId();
    this.runtimeMetadata = runtimeMetadata;
    this.jrebelMetadata = jrebelMetadata;
    this.release = rt.isRelease();
    this.jenkinsUrl = readJenkinsUrl();
    // This must stay after the assignment of version above, because parseBuildNumber is given the
    // field of that name.
    this.versionCode = parseBuildNumber(version);
    this.id = rt.getId();
  }

  /**
   * Keeps only the digits of the version and drops the first two. For "3.2.1" the digits are
   * "321", so the result is 1. For "4.0" only two digits remain, so the result is null. If the
   * remaining digits exceed the int range, Integer.parseInt throws, and the exception leaves the
   * constructor.
   */
  private Integer parseBuildNumber(String version) {
    StringBuilder res = new StringBuilder();
    for (char c : version.toCharArray()) {
      if (Character.isDigit(c)) {
        res.append(c);
      }
    }
    // the first two digits are skipped
    return res.length() > 2 ? Integer.parseInt(res.substring(2, res.length())) : null;
  }

  private String readJenkinsUrl() {
    // An unset BUILD_URL gives null here, and that null is stored.
    String url = System.getenv("BUILD_URL");
    // Only accept build URLs from the expected CI host.
    if (url != null && url.contains("ci.example")) {
      return url;
    } else {
      return null;
    }
  }

  @Override
  public String toString() {
    return "BugsnagConf [enabled=" + enabled + ", version=" + version + ", commitId=" + commitId
        + ", release=" + release + "]";
  }
}
