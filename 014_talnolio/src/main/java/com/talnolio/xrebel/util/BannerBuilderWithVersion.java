package com.talnolio.xrebel.util;

import com.talnolio.xrebel.XRebelRuntime;

public abstract class BannerBuilderWithVersion extends BannerBuilder {
  
  private final XRebelRuntime runtime;
  
  public BannerBuilderWithVersion(XRebelRuntime runtime) {
    this.runtime = runtime;
  }
  
  @Override
  protected void addBody() {
    addVersionAndCopyrightPart(); // header
    addRestOfBody();
  }
  
  protected abstract void addRestOfBody();
  
  protected void addVersionAndCopyrightPart() {
    addLine(" " + runtime.getName() + " Agent " + runtime.getVersion() + " (" + runtime.getBuildDate() + ")");
    addLine(" (c) Copyright 2007-2021 Example Vendor Ltd.");
    // A blank line separates the header from the rest of the body.
    addLine();
  }
  
}
