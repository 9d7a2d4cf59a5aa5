/*
 * Wraps a module for use as a list entry. The GROUP_OPS sentinel stands for a group row with no
 * module, so getModule must never be called on it.
 */
package com.talnolio.javarebel.idea.plugin.toolwindow;

import com.intellij.openapi.module.Module;

import org.jetbrains.annotations.NotNull;

public class ModuleEntry {

  /**
   * Shared sentinel with a null module, recognised by identity.
   */
  public static final ModuleEntry GROUP_OPS = new ModuleEntry(null);

  private final Module module;

  private ModuleEntry(Module module) {
    super();
    this.module = module;
  }

  public static ModuleEntry of(@NotNull Module module) {
    return new ModuleEntry(module);
  }

  public Module getModule() {
    // Callers must first compare against GROUP_OPS, because calling this on the sentinel throws.
    if (this == GROUP_OPS) {
      throw new IllegalArgumentException("Missing check for group entry");
    }
    return this.module;
  }
}
