/*
 * Base for process monitors: enable and disable delegate to start and stop, which both go through
 * the subclass's setActive and return this for chaining. The logger is named after the runtime
 * subclass via getClass(), and toString pairs that simple name with getId, e.g.
 * StateTwoPidMonitor(42).
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;

import java.io.IOException;

public abstract class AbstractProcessMonitor implements ProcessMonitor {
  protected final Logger logger;

  public abstract void setActive(boolean active) throws IOException, InterruptedException;

  public AbstractProcessMonitor() {
    this.logger = LoggerFactory.getLogger(getClass());
  }

  @Override
  public ProcessMonitor enable() throws IOException, InterruptedException { return start(); }

  @Override
  public ProcessMonitor disable() throws IOException, InterruptedException { return stop(); }


  @Override
  public String toString() {
    return getClass().getSimpleName() + "(" + getId() + ")";
  }

  protected abstract String getId();

  public AbstractProcessMonitor stop() throws IOException, InterruptedException {
    setActive(false);
    return this;
  }

  public AbstractProcessMonitor start() throws IOException, InterruptedException {
    setActive(true);
    return this;
  }
  
}
