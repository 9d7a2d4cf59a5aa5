package com.talnolio.jrebel.ide.common;

import org.zeroturnaround.jrebel.client.xmlgen.BuildTool;

/**
 * A module of the IDE's projects and the rebel.xml settings kept in its storage: whether the IDE
 * or a build tool generates rebel.xml, the last rebel.xml a build tool made, and the state of the
 * automatic switch to build tool generation.
 */
public abstract class IdeModule {

  private static final String KEY_IDE_GENERATION = "rebelXmlIdeGeneration";
  private static final String KEY_SAVED_REBEL_XML = "savedRebelXml";
  private static final String KEY_SAVED_BUILD_TOOL = "savedRebelXmlBuildTool";
  private static final String KEY_NO_AUTOCONVERT = "externalGenerationNoAutoconvert";
  private static final String KEY_LAST_CHECK_FAILED = "lastExternalCheckFailed";

  public abstract IdeStorage storage();

  public abstract String getName();

  public abstract boolean isJRebelEnabled();

  public abstract void setJRebelEnabled(boolean enabled);

  public abstract boolean isRemoteServerSupportEnabled();

  /** The IDE generates rebel.xml unless the module was switched to a build tool. */
  public boolean isIdeRebelXmlGenerationType() {
    return storage().getProperty(KEY_IDE_GENERATION, true);
  }

  public void setRebelXmlGenerationType(boolean ideGeneration) {
    storage().setProperty(KEY_IDE_GENERATION, ideGeneration);
  }

  public String getSavedRebelXmlContent() {
    return storage().getString(KEY_SAVED_REBEL_XML);
  }

  /** null when no build tool rebel.xml is saved or the saved name is unknown. */
  public BuildTool getSavedRebelXmlBuildTool() {
    // Stored as the enum name by setSavedRebelXml.
    String name = storage().getString(KEY_SAVED_BUILD_TOOL);
    if (name == null) {
      return null;
    }
    try {
      // valueOf is case-sensitive; a name matching no current constant reads as null instead of
      // failing.
      return BuildTool.valueOf(name);
    }
    catch (IllegalArgumentException e) {
      return null;
    }
  }

  public void setSavedRebelXml(String content, BuildTool buildTool) {
    storage().setString(KEY_SAVED_REBEL_XML, content);
    // Content and tool are written together; a null tool stores null as the name.
    storage().setString(KEY_SAVED_BUILD_TOOL, buildTool == null ? null : buildTool.name());
  }

  public void clearSavedRebelXml() {
    // Sets both the content and the tool name to null.
    setSavedRebelXml(null, null);
  }

  /** True once the module was converted by hand, so the automatic switch leaves it alone. */
  public boolean isExternalGenerationNoAutoconvert() {
    return storage().getProperty(KEY_NO_AUTOCONVERT, false);
  }

  public void setExternalGenerationNoAutoconvert(boolean noAutoconvert) {
    storage().setProperty(KEY_NO_AUTOCONVERT, noAutoconvert);
  }

  /** 0 when no build tool check of this module has failed. */
  public long getLastExternalCheckFailedTimestamp() {
    // A stored value that is not a number also reads as 0.
    return storage().getLong(KEY_LAST_CHECK_FAILED, 0);
  }

  public void updateLastExternalCheckFailedTimestamp() {
    // Milliseconds since the epoch, stored as text.
    storage().setLong(KEY_LAST_CHECK_FAILED, System.currentTimeMillis());
  }

  @Override
  public String toString() {
    // The module name, so a module shows by name in lists and logs.
    return getName();
  }
}
