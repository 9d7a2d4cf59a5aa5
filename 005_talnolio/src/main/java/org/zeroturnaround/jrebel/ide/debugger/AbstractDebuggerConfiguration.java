package org.zeroturnaround.jrebel.ide.debugger;

import com.talnolio.jdi.util.Configuration;

/**
 * The debugger integration's configuration as an IDE plug-in gives it.
 */
public abstract class AbstractDebuggerConfiguration extends Configuration {

  public enum Ide {
    INTELLIJ, ECLIPSE, NETBEANS
  }

  protected abstract Ide getIde();

  protected abstract boolean isIdeDebuggerLoggingEnabled();

  /**
   * Logging follows the IDE's own debugger-logging switch, which each subclass supplies.
   */
  @Override
  public boolean isLoggingEnabled() {
    return isIdeDebuggerLoggingEnabled();
  }
}
