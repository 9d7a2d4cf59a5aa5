package com.talnolio.jrebel.ide.common;

import java.util.List;

/**
 * The running IDE: its settings storage and its modules. The IDE plug-in creates one at startup;
 * the last one created is the one {@link #getInstance()} returns.
 */
public abstract class IdeInstance {

  private static final String KEY_EXTERNAL_AUTOCONVERT_DISABLED = "externalAutoconvertDisabled";

  /**
   * volatile so getInstance on another thread sees the latest instance once it is set.
   */
  private static volatile IdeInstance instance;

  private final IdeStorage storage;

  protected IdeInstance(IdeStorage storage) {
    this.storage = storage;
    instance = this;
  }

  /**
   * null until an IdeInstance has been constructed.
   */
  public static IdeInstance getInstance() {
    return instance;
  }

  public IdeStorage storage() {
    return storage;
  }

  public abstract List<IdeModule> getModules();

  public boolean isExternalAutoconvertDisabled() {
    // false until the setting is stored.
    return storage.getProperty(KEY_EXTERNAL_AUTOCONVERT_DISABLED, false);
  }

  public void setExternalAutoconvertDisabled(boolean disabled) {
    storage.setProperty(KEY_EXTERNAL_AUTOCONVERT_DISABLED, disabled);
  }
}
