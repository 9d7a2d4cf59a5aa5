/*
 * Splits written bytes into lines at LF or CR and passes each line, without its terminator, to
 * writeLine; a break that directly follows a CR is ignored, so CRLF counts once. An LF after text
 * flushes even an empty buffer, so "\n\n" yields two lines. flush and close emit a pending partial
 * line, and bytes are decoded with the platform default charset.
 */
package com.talnolio.xrebel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public abstract class LineOutputStream extends OutputStream {

  private final ByteArrayOutputStream buffer = new ByteArrayOutputStream(132);
  private boolean previousCarriageReturn = false;
  
  @Override
  public void write(int b) throws IOException {
    byte _b = (byte) b;
    if (_b == 0xA || _b == 0xD) {
      if (!previousCarriageReturn) flushLine();
    } else {
      buffer.write(b);
    }
    previousCarriageReturn = _b == 0xD;
  }

  @Override
  public void flush() {
    if (buffer.size() > 0) flushLine();
  }
    
  
  @Override
  public void close() throws IOException {
    if (buffer.size() > 0) flushLine();
    super.close();
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    int index = off;
	int beginning = index; 
	int reminder = len;
    while (reminder > 0) {
      while (reminder > 0 && b[index] != 0xA && b[index] != 0xD) {
        ++index;
        --reminder;
      }
      int n = index - beginning;
      // The flag is reset so that a CR, then text, then LF gives two breaks instead of being
      // treated as CRLF; terminators go through write(int) to keep that logic.
      if (n > 0) { buffer.write(b, beginning, n); previousCarriageReturn = false; }
      while (reminder > 0 && (b[index] == 0xA || b[index] == 0xD)) {
        write(b[index]);
        ++index;
        --reminder;
      }
      beginning = index;
    }
  }
  
  protected void flushLine() {
    writeLine(buffer.toString());
    buffer.reset();
  }
  
  abstract protected void writeLine(String str);  
}
