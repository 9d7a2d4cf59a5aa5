package com.talnolio.xrebel.sdk.traces;

import com.talnolio.xrebel.TraceCollectingTransformer;
import com.talnolio.xrebel.conf.PropertySource;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.traces.TracesConfiguration;

import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;

import static org.junit.Assert.assertSame;

/**
 * Trace instrumentation (the request's trace under the agent is MethodTraceTest): the application's collection
 * classes go through the trace transformer unchanged.
 */
public class TraceInstrumentationTest {

  @Test
  public void collectionClassesAreLeftAsTheyAre() throws Exception {
    RebelConfiguration conf = new RebelConfiguration(new PropertySource() {
      public String getProperty(String name) {
        return null;
      }
    }, new File(System.getProperty("java.io.tmpdir")));
    // The filter traces every class, so an unchanged ShopItems is the transformer's own decision.
    TraceCollectingTransformer transformer = new TraceCollectingTransformer(new TracesConfiguration(conf), new TracingFilter() {
      public boolean isTracedClass(String dotClassName) {
        return true;
      }
    });
    byte[] original = read("com/talnolio/xrebel/traceapp/ShopItems.class");
    // assertSame needs the very same array back, not an equal copy.
    assertSame(original, transformer.transform(getClass().getClassLoader(), "com/talnolio/xrebel/traceapp/ShopItems", null, null, original));
  }

  private static byte[] read(String resource) throws Exception {
    InputStream in = TraceInstrumentationTest.class.getClassLoader().getResourceAsStream(resource);
    try {
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      byte[] buf = new byte[4096];
      // InputStream.read on a non-empty buffer returns at least 1 or -1 at the end, so "> 0" ends
      // the loop only at end of stream.
      for (int n; (n = in.read(buf)) > 0; ) {
        out.write(buf, 0, n);
      }
      return out.toByteArray();
    } finally {
      in.close();
    }
  }
}
