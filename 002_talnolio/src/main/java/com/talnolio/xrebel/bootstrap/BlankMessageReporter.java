/*
 * A RuntimeInfoReport whose fillMessages adds a single fixed message for the base class to render.
 */
package com.talnolio.xrebel.bootstrap;

import com.talnolio.xrebel.RuntimeInfoReport;
import com.talnolio.xrebel.sdk.XRebelRuntime;

public class BlankMessageReporter extends RuntimeInfoReport {

  public BlankMessageReporter(XRebelRuntime rt) {
    super(rt);
  }

  @Override
  protected void fillMessages() {
    addMessage("");
  }

}
