/*
 * Request data with only a label, reported as UnidentifiedSourceInfo; the second constructor takes
 * an explicit start time instead of now.
 */
package com.talnolio.xrebel.sdk;

import com.talnolio.xrebel.sdk.protocol.SourceInfo;
import com.talnolio.xrebel.sdk.protocol.UnidentifiedSourceInfo;

public class NoContextData extends RequestData {

  public final String label;

  public NoContextData(String label) {
    this.label = label;
  }

  public NoContextData(String label, long start) {
    super(start);
    this.label = label;
  }

  @Override
  public SourceInfo toSourceInfo() {
    return new UnidentifiedSourceInfo(label);
  }

}
