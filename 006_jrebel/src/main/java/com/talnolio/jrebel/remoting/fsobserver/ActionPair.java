package com.talnolio.jrebel.remoting.fsobserver;

import com.talnolio.jrebel.remoting.io.RebelFile;
import com.talnolio.jrebel.remoting.net.OpType;

/**
 * A pending change of one managed file.
 */
public class ActionPair {

  /**
   * For a deletion, this is the file as recorded at the last sync.
   */
  public final RebelFile file;
  public final OpType opType;

  public ActionPair(RebelFile file, OpType opType) {
    this.file = file;
    this.opType = opType;
  }

  @Override
  public String toString() {
    return opType + " " + file;
  }
}
