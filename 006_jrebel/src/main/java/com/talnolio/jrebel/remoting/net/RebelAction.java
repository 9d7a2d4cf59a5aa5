package com.talnolio.jrebel.remoting.net;

import com.talnolio.jrebel.remoting.io.ResType;

import java.util.zip.ZipEntry;

/**
 * One file operation of a sync batch. In the batch zip each action is one entry named
 * "&lt;opType&gt;/&lt;resType&gt;/&lt;remote path&gt;"; a modified file's entry holds its content, a deleted
 * file's entry is empty.
 */
public class RebelAction {

  private final OpType opType;
  private final ResType resType;
  private final String remotePath;
  private final long lastModified;

  public RebelAction(OpType opType, ResType resType, String remotePath, long lastModified) {
    this.opType = opType;
    this.resType = resType;
    this.remotePath = remotePath;
    this.lastModified = lastModified;
  }

  public OpType getOpType() {
    return opType;
  }

  public ResType getResType() {
    return resType;
  }

  public String getRemotePath() {
    return remotePath;
  }

  public ZipEntry writeMetadataAsEntry() {
    // The name is built from the enums' toString values, for example
    // fileModified/classpath/shop/Cart.class.
    ZipEntry entry = new ZipEntry(opType + "/" + resType + "/" + remotePath);
    // Zero or negative means the time is unknown, and the entry then keeps no time of its own.
    if (lastModified > 0) {
      entry.setTime(lastModified);
    }
    return entry;
  }

  @Override
  public String toString() {
    return opType + " " + resType + ":" + remotePath;
  }
}
