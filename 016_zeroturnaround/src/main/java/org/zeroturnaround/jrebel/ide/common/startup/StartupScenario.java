package org.zeroturnaround.jrebel.ide.common.startup;

/** How the user starts the application with JRebel. */
public enum StartupScenario {
  /**
   * The constant names are what the preferences store, so renaming one changes stored values.
   */
  IDE, CLI, REMOTE, BROKER
}
