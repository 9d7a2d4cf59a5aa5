package com.talnolio.jrebel.remoting.net;

/**
 * What happened to a file that is to be synchronized.
 */
public enum OpType {
  /**
   * Constant names form the first segment of every batch entry name.
   */
  fileModified,
  fileDeleted
}
