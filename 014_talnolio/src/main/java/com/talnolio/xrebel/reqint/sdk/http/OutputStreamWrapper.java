/*
 * Sends written bytes to an inner stream, optionally passing each byte through an injection
 * manager that may replace it with several bytes or hold it back. Until a manager is set, bytes go
 * straight through. Flush and close always delegate. Only write(int) is overridden, so array
 * writes arrive here one byte at a time through OutputStream's default loop.
 */
package com.talnolio.xrebel.reqint.sdk.http;

import com.talnolio.xrebel.sdk.http.InjectionManager;
import com.talnolio.xrebel.sdk.http.RebelOutputStream;

import java.io.IOException;
import java.io.OutputStream;

public class OutputStreamWrapper extends OutputStream implements RebelOutputStream {

  private final OutputStream innerStream;

  private InjectionManager injection;

  public OutputStreamWrapper(OutputStream innerStream) {
    this.innerStream = innerStream;
  }

  @Override
  public void __xr__setInjectionManager(InjectionManager injectionManager) {
    this.injection = injectionManager;
  }

  @Override
  public void write(int b) throws IOException {
    if (injection == null) {
      innerStream.write(b);
    } else {
      // A null result holds the byte back. An empty array also writes nothing, and a longer array
      // is written in order.
      byte[] bytes = injection.write(b);
      if (bytes == null){
        return;
      }
      for (byte b2 : bytes) {
        innerStream.write(b2);
      }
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
