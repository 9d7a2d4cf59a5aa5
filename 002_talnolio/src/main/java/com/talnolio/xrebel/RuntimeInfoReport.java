package com.talnolio.xrebel;

import com.talnolio.xrebel.sdk.XRebelRuntime;

/**
 * A report that opens with the product name, version and build, followed by the lines of
 * fillMessages().
 */
public abstract class RuntimeInfoReport extends TextReport {

  private final XRebelRuntime runtime;

  public RuntimeInfoReport(XRebelRuntime runtime) {
    this.runtime = runtime;
  }

  protected abstract void fillMessages();

  protected void addMessage(String message) {
    addLine(message);
  }

  @Override
  protected void buildReport() {
    addLine(" " + runtime.name() + " " + runtime.getVersion());
    addLine(" (c) Copyright 2007-2021 Example Vendor Ltd.");
    addLine();
    fillMessages();
  }
}
