package com.talnolio.xrebel.sdk.servlet;

import com.talnolio.xrebel.sdk.HttpRequestData;
import com.talnolio.xrebel.sdk.RequestData;
import com.talnolio.xrebel.sdk.RequestInfoManager;
import com.talnolio.xrebel.sdk.reqint.HttpServletRequestBodyInterceptor;

import org.junit.Before;
import org.junit.Test;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The request body reaches the collected request through the agent's body interceptor and this
 * module's stream factory (the factory ServletPlugin registers), for a javax and a jakarta
 * container stream alike.
 */
public class ServletPluginBodyCaptureTest {

  /**
   * The NUL byte in the middle checks that the body is captured byte for byte.
   */
  private static final byte[] BODY = {'{', 'a', 0, 'b', '}'};

  private HttpRequestData request;
  private HttpServletRequestBodyInterceptor interceptor;

  @Before
  public void setUp() {
    // A fresh request per test, so inputBody holds only what that test read.
    request = new HttpRequestData("POST", "/app/items", "/app", "127.0.0.1", 8080, "test",
        "application/json", BODY.length, true, null);
    // The second argument is the copy buffer size; 1024 leaves room for the whole 5-byte body.
    interceptor = new HttpServletRequestBodyInterceptor(new RequestInfoManager() {
      @Override
      public <E extends RequestData> E getCurrentRequest(Class<E> type) {
        return type.isInstance(request) ? type.cast(request) : null;
      }
    }, 1024);
    // Registers the factory for this class loader so the interceptor can wrap both javax and
    // jakarta streams.
    HttpServletRequestBodyInterceptor.addServletInputStreamWrapper(getClass().getClassLoader(), new ServletInputStreamFactoryImpl());
  }

  @Test
  public void jakartaBodyIsCapturedThroughJakartaWrapper() throws IOException {
    InputStream stream = interceptor.getInputStream(new JakartaStream(BODY));

    // The wrapper has to keep the container's API type, or code that casts the stream would fail.
    assertTrue(stream instanceof jakarta.servlet.ServletInputStream);
    readAll(stream);
    assertArrayEquals(BODY, request.inputBody.toByteArray());
  }

  @Test
  public void javaxBodyIsCapturedThroughJavaxWrapper() throws IOException {
    InputStream stream = interceptor.getInputStream(new JavaxStream(BODY));

    assertTrue(stream instanceof javax.servlet.ServletInputStream);
    readAll(stream);
    assertArrayEquals(BODY, request.inputBody.toByteArray());
  }

  @Test
  public void readerGoesOnAfterLinesFillTheCopyBuffer() throws IOException {
    // A 10-char buffer: "key=v\n" and "abcde\n" make 12 chars, past the limit, and reading must
    // still go on.
    HttpServletRequestBodyInterceptor small = new HttpServletRequestBodyInterceptor(new RequestInfoManager() {
      @Override
      public <E extends RequestData> E getCurrentRequest(Class<E> type) {
        return type.isInstance(request) ? type.cast(request) : null;
      }
    }, 10);
    BufferedReader reader = small.getReader(new BufferedReader(new StringReader("key=v\nabcde\nrest")));

    assertEquals("key=v", reader.readLine());
    assertEquals("abcde", reader.readLine());
    char[] rest = new char[8];
    // Only 4 chars remain, so a read of up to 8 returns 4.
    assertEquals(4, reader.read(rest, 0, rest.length));
    assertEquals("rest", new String(rest, 0, 4));
  }

  private static void readAll(InputStream stream) throws IOException {
    while (stream.read() != -1) {
      // one byte at a time, the way a form parser reads
    }
  }

  private static final class JavaxStream extends javax.servlet.ServletInputStream {
    private final ByteArrayInputStream in;

    JavaxStream(byte[] data) {
      in = new ByteArrayInputStream(data);
    }

    @Override
    public int read() {
      return in.read();
    }

    @Override
    public boolean isFinished() {
      return in.available() == 0;
    }

    @Override
    public boolean isReady() {
      return true;
    }

    @Override
    public void setReadListener(javax.servlet.ReadListener readListener) {
    }
  }

  private static final class JakartaStream extends jakarta.servlet.ServletInputStream {
    private final ByteArrayInputStream in;

    JakartaStream(byte[] data) {
      in = new ByteArrayInputStream(data);
    }

    @Override
    public int read() {
      return in.read();
    }

    @Override
    public boolean isFinished() {
      return in.available() == 0;
    }

    @Override
    public boolean isReady() {
      return true;
    }

    @Override
    public void setReadListener(jakarta.servlet.ReadListener readListener) {
    }
  }
}
