/*
 * Describes an application by a name plus an optional version, build and build-checksum flag. The
 * four-argument constructor passes each string through trimToNull, so blank values become null.
 * The name-only constructor stores the name untouched. withBuild goes through the trimming
 * constructor, so it also trims the name and version it copies. equals and hashCode compare all
 * four fields and assume name is non-null.
 */
package com.talnolio.xhub.protocol;

import com.talnolio.xrebel.bundled.javax.annotation.Nullable;

import java.util.regex.Pattern;

public class AppInfo {

  private static final String NAME_PATTERN = "^[ \\.\\p{Alnum}-_]+$";

  public final String name;

  @Nullable public final String version;

  @Nullable public final String build;

  @Nullable public final Boolean isBuildChecksum;

  public AppInfo(String name, String version, String build, Boolean isBuildChecksum) {
    this.name = trimToNull(name);
    this.version = trimToNull(version);
    this.build = trimToNull(build);
    this.isBuildChecksum = isBuildChecksum;
  }

  public AppInfo(String name) {
    this.name = name;
    this.version = null;
    this.build = null;
    this.isBuildChecksum = null;
  }

  private AppInfo() {
    name = null;
    version = null;
    build = null;
    isBuildChecksum = null;
  }

  public boolean validate() {
    // Pattern.matches requires the whole name to match. A null name throws NullPointerException,
    // and the trimming constructor produces a null name for blank input such as "  ".
    return Pattern.matches(NAME_PATTERN, name);
  }

  public AppInfo withBuild(String build, boolean isBuildChecksum) {
    return new AppInfo(name, version, build, isBuildChecksum);
  }

  @Override
  public int hashCode() {
    int result = name.hashCode();
    result = 31 * result + (version != null ? version.hashCode() : 0);
    result = 31 * result + (build != null ? build.hashCode() : 0);
    result = 31 * result + (isBuildChecksum != null ? isBuildChecksum.hashCode() : 0);
    return result;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;

    AppInfo appInfo = (AppInfo) o;

    if (!name.equals(appInfo.name)) return false;
    if (version != null ? !version.equals(appInfo.version) : appInfo.version != null) return false;
    if (build != null ? !build.equals(appInfo.build) : appInfo.build != null) return false;
    if (isBuildChecksum != null ? !isBuildChecksum.equals(appInfo.isBuildChecksum) : appInfo.isBuildChecksum != null)
      return false;

    return true;
  }

  /**
   * For example, "  1.0 " becomes "1.0", while "   " and "" both become null.
   */
  private static final String trimToNull(String str) {
    if (str != null) {
      String trimmed = str.trim();
      return trimmed.isEmpty() ? null : trimmed;
    }
    return null;
  }
}
