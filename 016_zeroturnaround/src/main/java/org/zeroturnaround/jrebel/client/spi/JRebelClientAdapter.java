package org.zeroturnaround.jrebel.client.spi;

import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;

/**
 * The IDE's side of the shared client code. An IDE plug-in sets {@link #instance} once at startup;
 * until then (and outside an IDE) a plain adapter answers.
 */
public abstract class JRebelClientAdapter {

  /**
   * Null until the plug-in sets it; getInstance then answers with PLAIN.
   */
  protected static JRebelClientAdapter instance;

  /**
   * An empty subclass, so every method keeps its default.
   */
  private static final JRebelClientAdapter PLAIN = new JRebelClientAdapter() {
  };

  public static JRebelClientAdapter getInstance() {
    JRebelClientAdapter adapter = instance;
    return adapter != null ? adapter : PLAIN;
  }

  /** The IDE's client settings; the plain adapter outside an IDE has none. */
  public JRebelClientSettings getClientSettings() {
    // Without an IDE's adapter, callers get an IllegalStateException.
    throw new IllegalStateException("No IDE client adapter is set");
  }

  /** Saves the configuration; an IDE's adapter may gather several requests into one save. */
  public void asyncSaveConfiguration(JRebelConfiguration config) {
    // The plain adapter saves at once on the caller's thread.
    config.save();
  }

  public Log getLogger(Class<?> cls) {
    return Log.getInstance(cls);
  }
}
