package com.talnolio.jrebel.remoting.io;

import java.io.File;

/**
 * A local file of a module together with the path and kind it has on the remote server.
 */
public class RebelFile {

  /**
   * Its path is the key under which FileEventProcessor follows the file between syncs.
   */
  private final File source;
  private final String remotePath;
  private final ResType resType;

  public RebelFile(File source, String remotePath, ResType resType) {
    this.source = source;
    this.remotePath = remotePath;
    this.resType = resType;
  }

  public File getSource() {
    return source;
  }

  /** Path on the server relative to the class path or web root, with '/' separators. */
  public String getRemotePath() {
    return remotePath;
  }

  public ResType getResType() {
    return resType;
  }

  @Override
  public String toString() {
    // No equals or hashCode, so two instances for the same file are distinct in collections.
    return resType + ":" + remotePath + " <- " + source;
  }
}
