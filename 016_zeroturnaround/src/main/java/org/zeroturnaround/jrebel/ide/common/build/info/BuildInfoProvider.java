package org.zeroturnaround.jrebel.ide.common.build.info;

/**
 * Tells when the IDE's builds start and end.
 */
public interface BuildInfoProvider {

  void registerBuildStatusListener(BuildStatusListener listener);

  /**
   * Each started needs a matching ended. Otherwise the build-info handler keeps answering
   * BUILDING.
   */
  interface BuildStatusListener {
    void started();

    void ended();
  }
}
