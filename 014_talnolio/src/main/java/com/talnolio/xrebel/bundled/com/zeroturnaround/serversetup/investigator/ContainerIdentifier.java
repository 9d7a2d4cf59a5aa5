package com.talnolio.xrebel.bundled.com.zeroturnaround.serversetup.investigator;

import java.io.File;
import java.util.Collection;

public abstract class ContainerIdentifier {

  public interface ContainerDetector {
    public ContainerInfo detect();
  }

  private volatile InvestigatorContext context;

  protected abstract Collection<ContainerDetector> getContainerDetectors();
  protected abstract ContainerInfo detectServerTypeOnly(InvestigatorContext context);

  protected void setContext(InvestigatorContext context) {
    this.context = context;
  }

  protected InvestigatorContext getContext() {
    return this.context;
  }

  /**
   * Detectors run in collection order and the first non-null result wins. The context is set first
   * because detectors read it through getContext.
   */
  public ContainerInfo identifyContainer(File homeDir) {
    setContext(new InvestigatorContext(homeDir));
    for (ContainerDetector inv : getContainerDetectors()) {
      try {
        ContainerInfo detected = inv.detect();
        if (detected != null) {
          return detected; // found, break loop
        }
      } catch (InvestigatorException e) {
        // nothing here. It simply skips to the next detection criterion assuming that
        // exception means that particular criterion did not match
      } catch (Throwable e) {
        // SecurityException is passed on unchanged; any other unexpected failure aborts detection
        // with a RuntimeException.
        if (e instanceof SecurityException) { // throw this as it is
          throw (SecurityException) e;
        }
        throw new RuntimeException("Unexpected exception detected during rule set processing", e);
      }
    }
    // failed to detect details, retrying to detect the server type only
    try {
      // Any failure in the fallback yields null, so callers must handle a null result.
      return detectServerTypeOnly(this.context);
    } catch (Throwable e) {
      return null;
    }
  }
}
