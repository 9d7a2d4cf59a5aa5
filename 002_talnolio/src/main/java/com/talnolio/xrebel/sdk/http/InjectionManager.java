/*
 * Rewrites a streamed HTTP response so the injection text lands just before the first closing body
 * tag, and passes all other content through. Every write variant feeds either the byte path or the
 * char path. Both paths share the match counter index. While a tag may be split across calls, they
 * hold its possible start back in buffer or charBuf and release it in front of the next output. A
 * null result tells the caller to emit its own input unchanged. After one injection, or while
 * disabled, content passes straight through, and the listener is told whether an injection
 * happened.
 */
package com.talnolio.xrebel.sdk.http;

import com.talnolio.xrebel.http.InjectionListener;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.util.IoUtil;
import com.talnolio.xrebel.sdk.util.Strings;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Array;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.charset.Charset;
import java.util.Arrays;

public class InjectionManager {
  
  private final static Logger logger = LoggerFactory.getLogger("Injection");
  
  /**
   * Each tag position matches if the input equals either the lowercase or the uppercase character
   * there, so mixed case such as "</Body>" matches too.
   */
  private final static byte[] searchString = Strings.toBytes("</body>");
  private final static byte[] searchStringCaps = Strings.toBytes("</BODY>");
  private final static byte space = ' ';
  private final static char[] searchChars = "</body>".toCharArray();
  private final static char[] searchCharsCaps = "</BODY>".toCharArray();
  private final static char spaceChar = ' ';

  /**
   * Stored as bytes from Strings.toBytes; the char path turns it back into chars each time it
   * injects.
   */
  private byte[] injection;
  private final InjectionListener listener;
  /**
   * Number of tag characters matched so far. It is kept across write calls so that a tag split
   * between chunks is still found.
   */
  private int index = 0;
  private boolean firstFound = false; //stop injecting after first one is found
  /**
   * Held-back bytes that may begin the tag. They go out in front of the next output, or after the
   * injection once the tag completes.
   */
  private byte[] buffer = null;
  /**
   * Char-mode counterpart of buffer, held and released in the same way.
   */
  private char[] charBuf = null;
  /**
   * Offsets within the current chunk, relative to off, where a match began and where it completed.
   * Each is -1 when not seen in this chunk; a match carried over from the previous call therefore
   * has start -1.
   */
  private int start;
  private int end;
  /**
   * Counts input units seen: bytes in byte mode, chars in char mode. The injected text is never
   * counted.
   */
  private int contentLength = 0;
  /**
   * Counts the same input in bytes. In char mode each chunk adds the length that Strings.toBytes
   * gives it, so this can exceed contentLength for chars that encode to several bytes.
   */
  private int contentLenUtf8 = 0;
  /**
   * Stays null until the first write sets the mode.
   */
  private Boolean isCharMode = null;
  private boolean isInjected = false;
  private final boolean logResponse;
  private boolean disabled = false;
  private boolean writeCalled = false;
  
  public int getContentLength() {
    logResponse("getContentLength: {}", contentLength);
    logResponse("is injected: {}", isInjected);
    return contentLength;
  }
  
  public int getContentLengthUtf8() {
    return contentLenUtf8;
  }
  
  /**
   * Call only after at least one write: the field is null until then, and unboxing null throws.
   */
  public boolean isCharMode() {
    return isCharMode;
  }
  
  public InjectionManager(String injection, InjectionListener listener, boolean logResponse) {
    this.listener = listener;
    this.logResponse = logResponse;
    this.injection = Strings.toBytes(injection);
    logResponse("InjectionManager: default charset: {},", Charset.defaultCharset().name());
  }

  /**
   * Replaces the content to inject (e.g. once the CSP nonce of the response is known).
   */
  public void updateInjection(String injection) {
    this.injection = Strings.toBytes(injection);
  }
  
  /**
   * Single-byte path with its own copy of the match logic. It never returns null; it returns an
   * empty array while a byte is held back. For the bytes "<", "/", "x" the three calls return
   * empty, empty, then "</x" all at once.
   */
  public byte[] write(int in) {
    logResponse("Write byte: {}", in);
    setCharMode(false);
    contentLength ++;
    contentLenUtf8 ++;
    if (!stillAlive()) { //pass it through unchanged, after any held bytes
      index = 0;
      // Any bytes held from an earlier partial match go out before this byte, so output order is
      // kept.
      byte[] held = nothingFound(new byte[] {(byte) in}, 0, 1);
      return held != null ? held : new byte[] {(byte) in};
    }
    if (index > 1 && in == space) {
      //spaces are allowed inside a partial match, e.g. "</body >"
      byte[] newBuffer = new byte[buffer.length+1];
      System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
      newBuffer[newBuffer.length-1] = (byte)in;
      buffer = newBuffer;
      return new byte[] {};
    }
    if (in == searchString[index] || in == searchStringCaps[index]) {
      index++;
      if (index == searchString.length) {
        //full match: injection goes in front of the buffered tag
        notifyListener(true);
        // From here on stillAlive returns false, so later bytes pass straight through.
        firstFound = true;
        index = 0;
        byte[] newBuffer = new byte[buffer.length+injection.length+1];
        System.arraycopy(injection, 0, newBuffer, 0, injection.length);
        System.arraycopy(buffer, 0, newBuffer, injection.length, buffer.length);
        newBuffer[buffer.length+injection.length] = (byte)in;
        buffer = null;
        return newBuffer;
      } else {
        if (index == 1) {
          buffer = new byte[] {(byte)in};
        } else if (buffer != null) {
          byte newBuffer[] = new byte[buffer.length+1];
          System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
          newBuffer[newBuffer.length-1] = (byte)in;
          buffer = newBuffer;
        } else {
          buffer = new byte[] {(byte)in};
        }
        return new byte[] {};
      }
    }
    // A mismatch ends the partial match, and the held bytes are released together with this byte.
    if (index > 0) index = 0;
    if (buffer == null) return new byte[] {(byte) in};
    byte[] newBuffer = new byte[buffer.length+1];
    System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
    newBuffer[newBuffer.length-1] = (byte)in;
    
    buffer = null;
    return newBuffer;
  }

  /**
   * Mixing modes on one manager is allowed, but it makes both length counters meaningless, so it
   * only warns.
   */
  private void setCharMode(boolean charMode) {
    if (isCharMode != null && isCharMode != charMode) {
      logger.warn("Switching between charMode and byte mode. Content length will be kaput");
    }
    isCharMode = charMode;
    
  }

  /**
   * Returns null when nothing changed, meaning the caller writes s as it is.
   */
  public String write(String s, int off, int len) {
    if (logResponse) logger.info("Write String");
    if (s == null) return null;
    char[] cs = s.toCharArray();
    char[] result =write (cs, off, len);
    return result != null ? new String(result) : null;
  }

  /**
   * Returns null unless held chars or an injection must go out in place of this char.
   */
  public char[] writeChar(int in) {
    logResponse("Write char: {}", in);
    char[] cs = new char[]{(char) in};
    return write(cs, 0, 1);
  }

  /**
   * Reads all remaining chars, which moves the buffer's position. An empty buffer gives null;
   * otherwise the result is a new buffer holding either the same chars or the rewritten ones.
   */
  public CharBuffer write(CharBuffer cb) {
    logResponse("Write cb: {}", cb != null ? cb.length() : null);
    if (cb == null) return null;
    char[] cs = new char[cb.length()];
    cb.get(cs);
    if (cs.length == 0) return null;
    char[] result = write(cs, 0, cs.length);
    if (result == null) {
      return CharBuffer.wrap(cs);
    }
    return CharBuffer.wrap(result);
  }

  /**
   * Scans the chunk, then picks one of three outcomes. If no partial match is left, held chars are
   * released. If the tag completed, the injection is made. If a match is still open at the chunk's
   * end, its tail is held.
   */
  public char[] write(char[] cs, int off, int len) {
    logResponse("Write char[]: {}, {}, {}", cs != null ? cs.length : -1, off, len);
    if (cs == null) return null;
    setCharMode(true);
    contentLength += len;
    String utf = new String(cs, off, len);
    byte[] bytes = Strings.toBytes(utf);
    contentLenUtf8 += bytes.length;
    logResponse(utf);
    if (contentLength != contentLenUtf8) {
      logResponse("contentLength={}, contentLenUtf8={}", contentLength, contentLenUtf8);
    }
    // The match is dropped, and any held chars go out ahead of this chunk.
    if (!stillAlive()) {
      index = 0;
      return nothingFound(cs, off, len);
    }
    findSearchString(cs, off, len);
    // index is 0 either because no tag start was seen or because a partial match broke, so any
    // held chars are not part of a tag.
    if (index == 0) {
      return nothingFound(cs, off, len);
    }
    if (end >= 0) {
      return withInjection(cs, off, len);
    } else {
      return bufferPotentialMatch(cs, off, len);
    }
  }

  /**
   * Advances the match state over the given chars; sets start and end
   * (relative to off) when a match begins or completes.
   */
  private void findSearchString(char[] cs, int off, int len) {
    start = -1;
    end = -1;
    for (int i = 0; i < len; i++) {
      if ((cs[off + i] == searchChars[index]) || (cs[off + i] == searchCharsCaps[index])) {
        //step into the search  
        if (index == 0) start = i;
        index++;
        if (index == searchCharsCaps.length) {
          //found it !
          end = i;
          break;
        } else {
          //found it, search for next char
          continue;
        }
      }
      // Unlike the byte scanner, a space is tolerated from the first matched char on, so "<
      // /body>" matches. Any other mismatch resets the match.
      if (index > 0 && cs[off + i] != spaceChar) { //some whitespace allowed
        index = 0;
        start = -1;
      }
    }
  }

  /**
   * Inserts the buffer in front of the input, if any, else returns null.
   */
  private char[] nothingFound(char[] cs, int off, int len) {
    if (charBuf != null) {
      char[] newBuffer = new char[charBuf.length + len];
      System.arraycopy(charBuf, 0, newBuffer, 0, charBuf.length);
      System.arraycopy(cs, off, newBuffer, charBuf.length, len);
      charBuf = null;
      return newBuffer;
    } else {
      return null;
    }
  }

  /**
   * Resets the match, marks the injection done, and joins held chars, head, injection and rest
   * through injectArray. For example, with nothing held, the chunk "ab</body>cd" has start 2, so
   * the result is "ab", then the injection, then "</body>cd".
   */
  private char[] withInjection(char[] cs, int off, int len) {
    index = 0;
    notifyListener(true);
    firstFound = true;

    //insert injection
    char[] chars = Strings.toString(injection).toCharArray();
    char[] newBuffer = (char[]) injectArray(charBuf,
                                            charBuf != null ? charBuf.length
                                                           : 0, chars, chars.length, cs, start, off,
                                            len, char.class);
    charBuf = null;
    return newBuffer;
  }

  /**
   * Keeps the potential match as buffer and returns the head.
   */
  private char[] bufferPotentialMatch(char[] cs, int off, int len) {
    // start is -1 when the open match began in an earlier call, so the whole chunk belongs to it.
    if (start < 0) start = 0;
    // Example with nothing held: the chunk "xy</bo" has start 2, so "</bo" is kept and "xy" is
    // returned. If the next chunk is "dy>z", start stays -1 and the output is the injection
    // followed by "</bo" + "dy>z".
    if (charBuf != null) {
      char[] output;
      // A fresh match began inside this chunk, so the older held chars were not part of it and go
      // out with the head.
      if (start > 0) {
        output = concatArrays(charBuf, copyOfRange(cs, off, off+start));
        charBuf = copyOfRange(cs, off+start, off+len);
        
      } else { //expand buffer
        output = new char[0];
        charBuf = concatArrays(charBuf, copyOfRange(cs, off+start, off+len));
      }
      return output;
    } else {
      charBuf = copyOfRange(cs, off+start,off +len);
      return copyOfRange(cs, off,off +start);
    }
  }

  /**
   * Works on both byte and char arrays through reflection. With held data and a match starting in
   * this chunk, the output is held + head + injection + rest. With start -1 the match began in the
   * held data, so the injection goes first, followed by the held data and the whole chunk. With
   * nothing held, start must be a valid offset in the chunk.
   */
  private <T> Object injectArray(Object buffer, int bufferLength, Object injection,
                                 int injectionLength, Object responseBuffer, int start, int off,
                                 int len, Class<T> cls) {
    Object newBuffer;
    if (buffer != null) {
      newBuffer =  Array.newInstance(cls, bufferLength + injectionLength + len);
      if (start > -1) {
        System.arraycopy(buffer, 0, newBuffer, 0, bufferLength);
        System.arraycopy(responseBuffer, off, newBuffer, bufferLength, start);
        System.arraycopy(injection, 0, newBuffer, bufferLength + start, injectionLength);
        System.arraycopy(responseBuffer, off + start, newBuffer, bufferLength + start + injectionLength,
            len - start);                
      } else {
        System.arraycopy(injection, 0, newBuffer, 0, injectionLength);
        System.arraycopy(buffer, 0, newBuffer, injectionLength, bufferLength);
        System.arraycopy(responseBuffer, off, newBuffer, injectionLength + bufferLength, len);
      }
    } else {
      newBuffer = Array.newInstance(cls, injectionLength + len);
      System.arraycopy(responseBuffer, off,
                       newBuffer, 0, start);
      System.arraycopy(injection, 0,
                       newBuffer, start, injectionLength);
      System.arraycopy(responseBuffer, off + start,
                       newBuffer, start + injectionLength, len - start);
    }
    return newBuffer;
  }
  
  private char[] concatArrays(char[] head, char[] tail) {
    char[] combined = new char[head.length+tail.length];
    System.arraycopy(head, 0, combined, 0, head.length);
    System.arraycopy(tail, 0, combined, head.length, tail.length);
    return combined;
  }
  
  private byte[] concatArrays(byte[] head, byte[] tail) {
    byte[] combined = new byte[head.length + tail.length];
    System.arraycopy(head, 0, combined, 0, head.length);
    System.arraycopy(tail, 0, combined, head.length, tail.length);
    return combined;
  }
  
  
  /**
   * Byte path with the same three outcomes as the char path. contentLength and contentLenUtf8 both
   * grow by len.
   */
  public byte[] write(byte[] ins, int off, int len) {
    
    logResponse("Write bytes[]: {}, {}, {}", getArrayLength(ins), off, len);
    logResponse(ins, off, len);
    if (ins == null) return null;
    setCharMode(false);
    contentLength += len;
    contentLenUtf8 += len;
    if (!stillAlive()) {
      index = 0;
      return nothingFound(ins, off, len);
    }
    findSearchString(ins, off, len);
    if (index == 0) {
      return nothingFound(ins, off, len);
    } 
    if (end >= 0) {
      return withInjection(ins, off, len, start);
    } else {
      return bufferPotentialMatch(ins, off, len, start);
    }
  }  

  /**
   * Unlike the char scanner, spaces are skipped only after two tag bytes ("</"), so "</body >"
   * matches but "< /body>" does not. A completed match sets firstFound at once.
   */
  private void findSearchString(byte[] ins, int off, int len) {
    start = -1;
    end = -1;
    for (int i = 0; i < len; i++) {
      if (index > 1 && ins[off + i] == space) {
        //spaces are allowed inside a partial match
        continue;
      }
      if ((ins[off + i] == searchString[index]) || (ins[off + i] == searchStringCaps[index])) {
        if (index == 0) {
          //remember where we started
          start = i;
        }
        index++; 
          
        if (index == searchString.length) {
          //found !
          end = i;
          firstFound = true;
          break;
        }
      } else {
        if (index > 0) {
          index = 0;
          start = -1;
        }
      }
    }
  }

  /**
   * Returns held bytes followed by the chunk, or null when nothing was held so the caller writes
   * its input unchanged.
   */
  private byte[] nothingFound(byte[] source, int off, int len) {
    if (buffer != null) {
      byte[] newBuffer = new byte[buffer.length+len];
      System.arraycopy(buffer, 0, newBuffer, 0, buffer.length);
      System.arraycopy(source, off, newBuffer, buffer.length, len);
      buffer = null;
      return newBuffer;
    } else {
      //Nothing in the buffer
      return null;
    }
  }

  /**
   * Byte counterpart of the char injection. start comes from findSearchString and is -1 when the
   * match began in an earlier call.
   */
  private byte[] withInjection(byte[] ins, int off, int len, int start) {
    index = 0;
    notifyListener(true);
    firstFound = true;
    byte[] newBuffer = (byte[]) injectArray(buffer,
                                            buffer != null ? buffer.length : 0, injection,
                                            injection.length, ins, start, off, len,
                                            byte.class);
    buffer = null;
    logResponse("Writing output. length={}", newBuffer.length);
    logResponse(newBuffer, 0, newBuffer.length);
    return newBuffer;
  }

  /**
   * Keep as much as we can as buffer and return the head
   */
  private byte[] bufferPotentialMatch(byte[] ins, int off, int len, int posSb) {
    // posSb is the match start in this chunk. A value of -1 means the match was carried over, so
    // the whole chunk is held.
    if (posSb < 0) posSb = 0;
    if (buffer != null) {
      byte[] output;
      if (posSb > 0) {
        output = concatArrays(buffer, copyOfRange(ins, off, off+posSb));
        buffer = copyOfRange(ins, off+posSb, off+len);
        
      } else { //expand buffer
        output = new byte[0];
        buffer = concatArrays(buffer, copyOfRange(ins, off+posSb, off+len));
      }
      return output;
    } else {
      buffer = copyOfRange(ins, off+posSb,off +len);
      return copyOfRange(ins, off,off +posSb);
    }
  }

  /**
   * Reading ins.length means a null array throws here, whereas the ranged overload returns null
   * for it.
   */
  public byte[] write(byte[] ins) {
    return write(ins, 0, ins.length);
  }
  
  /**
   * Consumes the remaining bytes, moving the position to the limit. Empty input gives null;
   * otherwise the result is a fresh buffer over either the original bytes or the rewritten ones.
   */
  public ByteBuffer write(ByteBuffer in) {
    logResponse("Write bb: {}", in);
    byte[] bytes = new byte[in.limit()-in.position()];
    if (bytes.length == 0) return null;
    in.get(bytes);
    byte[] newBuffer = write(bytes, 0, bytes.length);
    if (newBuffer == null) {
      return ByteBuffer.wrap(bytes);
    } else {
      return ByteBuffer.wrap(newBuffer);
    }
  }
  
  /**
   * Drains every buffer into one array and scans it as a single chunk, so a tag split across
   * buffers is found. The result is always a single buffer, or null when all buffers were empty.
   */
  public ByteBuffer[] write(ByteBuffer[] in) {
    logResponse("Write bbs: {}", in);
    int count = 0;
    int i = 0;
    for (ByteBuffer b: in) {
      count += b.limit()-b.position();
    }
    if (count == 0) return null;
    byte[] bytes = new byte[count];
    for (ByteBuffer b: in) {
      byte[] bi = new byte[b.limit()-b.position()];
      b.get(bi);
      System.arraycopy(bi, 0, bytes, i, bi.length);
      i += bi.length;
    }
    byte[] newBuffer = write(bytes, 0, bytes.length);
    if (newBuffer == null) {
      return new ByteBuffer[] {ByteBuffer.wrap(bytes)};
    } else {
      return new ByteBuffer[] {ByteBuffer.wrap(newBuffer)};
    } 
  }
  
  /**
   * Reads the whole stream into memory through IoUtil before scanning; an empty stream gives null.
   */
  public InputStream write(InputStream in) throws IOException {
    logResponse("Write InputStream: {}", in);
    byte[] bytes = IoUtil.toByteArrayAndClose(in);
    if (bytes.length == 0) return null;
    byte[] newBuffer = write(bytes, 0, bytes.length);
    if (newBuffer == null) {
      return new ByteArrayInputStream(bytes);
    } else {
      return new ByteArrayInputStream(newBuffer);
    }
  }
  
  /**
   * Reads the channel to its end and returns a new channel over the resulting bytes; an empty
   * channel gives null.
   */
  public ReadableByteChannel write(ReadableByteChannel in) {
    logResponse("Write ReadableByteChannel: {}", in);
    byte[] bytes = getBytes(in);
    if (bytes.length == 0) return null;
    byte[] newBuffer = write(bytes, 0, bytes.length);
    if (newBuffer == null) {
      return getChannel(bytes);
    } else {
      return getChannel(newBuffer);
      
    }
  }

  /**
   * Starts with a 32 KiB direct buffer and doubles it whenever it fills, reading until end of
   * stream. An IOException is rethrown as IllegalArgumentException.
   */
  private byte[] getBytes(ReadableByteChannel in) {
    try {
      
      ByteBuffer buffer = ByteBuffer.allocateDirect(32*1024);
      while (in.read(buffer) != -1) {
        if (buffer.position() == buffer.limit()) {
          buffer = enlarge(buffer);
        }
      }
      // Switches from filling to draining, so the limit equals the number of bytes read.
      buffer.flip();
      byte[] result = new byte[buffer.limit()];
      buffer.get(result);
      return result;
    } catch (IOException e) {
      throw new IllegalArgumentException("Unable to read bytes from ReadableByteChannel: "+e, e);
    } 
  }

  /**
   * Flip followed by put copies the bytes read so far into a buffer twice the old limit, left
   * ready for more reads.
   */
  private ByteBuffer enlarge(ByteBuffer buffer) {
    ByteBuffer newBuffer = ByteBuffer.allocateDirect(buffer.limit()*2);
    buffer.flip();
    newBuffer.put(buffer);
    return newBuffer;
  }
  
  private ReadableByteChannel getChannel(byte[] bytes) {
    return Channels.newChannel(new ByteArrayInputStream(bytes));
  }

  /**
   * Returns the stream as it is; no injection is applied on this path.
   */
  public InputStream getProxy(InputStream original) {
    logResponse("getProxy() called?");
    return original;
  }
  
  /**
   * Copies source from start up to but not including end.
   */
  private byte[] copyOfRange(byte[] source, int start, int end) {
    byte[] target = new byte[end-start];
    System.arraycopy(source, start, target, 0, end-start);
    return target;
  }
  private char[] copyOfRange(char[] source, int start, int end) {
    char[] target = new char[end-start];
    System.arraycopy(source, start, target, 0, end-start);
    return target;
  }
  
  /**
   * Covers a manager that was disabled before any content came: no write ever notified the
   * listener, so it is told here that nothing was injected. Once any notification has happened,
   * this does nothing.
   */
  public void ensureNotified() {
    logResponse("ensureNotified() is called");
    if (disabled && !writeCalled && contentLength == 0) { 
      notifyListener(false);
    }
  }
  
  /**
   * writeCalled records that notification was attempted even when there is no listener. A failing
   * listener is logged and swallowed so the response keeps flowing.
   */
  private void notifyListener(boolean _isInjected) {
    logResponse("notifyListener() is called");
    writeCalled = true;
    if (listener != null) { 
      try {
        isInjected = _isInjected;
        listener.onChange(_isInjected);
      } catch (Throwable e) {
        logger.error("injection failure: ", e);
      }
    }
  }

  public void disable() {
    disabled = true;
  }
  
  public boolean isDisabled() {
    return disabled;
  }

  /**
   * Each call while disabled notifies the listener with false again.
   */
  private boolean stillAlive() {
    if (firstFound) return false; //done, nothing more to inject
    if (disabled) {
      notifyListener(false);
      return false;
    }
    return true;
  }
  /**
   * True once notifyListener has run, not merely after any write call.
   */
  public boolean writeWasCalled() {
    return writeCalled;
  }

  /**
   * Turns scanning back on, but after an injection firstFound still keeps it off.
   */
  public void enable() {
    disabled = false;
  }
  private void logResponse(String message) {
    if (logResponse) logger.info(message);
  }
  private void logResponse(String msg, ByteBuffer[] in) {
    if (logResponse)  logger.info(msg, Arrays.toString(in));
  }

  private void logResponse(byte[] ins, int off, int len) {
    logResponse(ins == null ? "" 
                      : Strings.toString(ins, off,
                                   len));
  }

  private void logResponse(String fmt, Object... args) {
    if (logResponse) {
      logger.info(fmt, args);
    }
  }

  private int getArrayLength(byte[] ins) {
    return ins != null ? ins.length : -1;
  }

}
