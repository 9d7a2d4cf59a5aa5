package com.talnolio.xrebel.sdk.traces;

import com.talnolio.xrebel.conf.PropertySource;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.traces.TracesConfiguration;
import com.talnolio.xrebel.util.SystemClassLoaderAgentResourceLoader;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Which classes get traced: the agent's default traces blacklist is stored in the data directory on
 * first use, and a pattern the user adds to the stored list is honoured on the next start.
 */
public class TracesBlacklistTest {

  @Rule
  public TemporaryFolder dir = new TemporaryFolder();

  /**
   * Each call builds a fresh filter over the same data directory, standing for one start of the
   * agent.
   */
  private XRebelTracingFilter filter() {
    RebelConfiguration conf = new RebelConfiguration(new PropertySource() {
      public String getProperty(String name) {
        return null;
      }
    }, dir.getRoot());
    return new XRebelTracingFilter(new TracesConfiguration(conf), conf, new SystemClassLoaderAgentResourceLoader());
  }

  @Test
  public void defaultListsTraceApplicationClassesOnly() {
    XRebelTracingFilter filter = filter();

    assertTrue(filter.isTracedClass("com.example.shop.Checkout"));
    assertFalse(filter.isTracedClass("java.util.ArrayList"));
    assertFalse(filter.isTracedClass("org.h2.jdbc.JdbcPreparedStatement"));
    // FutureTask is traced while ArrayList is not, so the default list does not exclude all of
    // java.util.
    assertTrue(filter.isTracedClass("java.util.concurrent.FutureTask"));
    assertTrue(new File(dir.getRoot(), "traces-blacklist.txt").isFile());
  }

  @Test
  public void patternAddedToTheStoredListIsNotTraced() throws Exception {
    // The first filter stores the default list, which gives the file to append to.
    filter();
    File stored = new File(dir.getRoot(), "traces-blacklist.txt");
    // Opening in append mode keeps the default patterns. The leading newline keeps the new pattern
    // on its own line even if the file does not end in one.
    FileOutputStream out = new FileOutputStream(stored, true);
    out.write("\ncom.example.shop.generated.*\n".getBytes("UTF-8"));
    out.close();

    XRebelTracingFilter filter = filter();
    assertFalse(filter.isTracedClass("com.example.shop.generated.OrderDto"));
    // Classes outside the added pattern are still traced.
    assertTrue(filter.isTracedClass("com.example.shop.Checkout"));
  }
}
