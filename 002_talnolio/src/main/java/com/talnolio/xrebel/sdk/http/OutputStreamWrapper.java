/*
 * Wraps an output stream so that, once an InjectionManager is set, each byte goes through it and
 * whatever it returns is written to the inner stream. Without a manager, bytes pass straight
 * through.
 */
package com.talnolio.xrebel.sdk.http;

import java.io.IOException;
import java.io.OutputStream;

public class OutputStreamWrapper extends OutputStream implements RebelOutputStream {

  private final OutputStream innerStream;
  private InjectionManager injection;
  
  public OutputStreamWrapper(OutputStream innerStream) {
    this.innerStream = innerStream;
  }

  @Override
  public void __xr__setInjectionManager(InjectionManager injection) {
    this.injection = injection;
  }
  
  /**
   * Array writes inherited from OutputStream call this method once per byte, so they are scanned
   * too. An empty result means bytes are being held back.
   */
  @Override
  public void write(int b) throws IOException {
    if (injection != null) {
      byte[] out = injection.write(b);
      if (out == null) return;
      for (byte bo : out) {
        innerStream.write(bo);
      }
    } else {
      innerStream.write(b);
    }
  }

  @Override
  public void flush() throws IOException {
    innerStream.flush();
  }

  @Override
  public void close() throws IOException {
    innerStream.close();
  }

}
