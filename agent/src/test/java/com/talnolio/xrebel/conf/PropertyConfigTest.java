package com.talnolio.xrebel.conf;

import com.talnolio.xrebel.ProductRuntime;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/**
 * The agent's configuration: xrebel.properties is read from the metadata directory, and a system
 * property of the same name wins over the file.
 */
public class PropertyConfigTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void systemPropertyWinsOverXrebelProperties() throws Exception {
    File metadata = tmp.newFolder("metadata");
    OutputStream out = new FileOutputStream(new File(metadata, "xrebel.properties"));
    // query_limit is set in the file and also as a system property below; max_log_length is set in
    // the file only.
    out.write("xrebel.logbook.max_log_length=42\nxrebel.io.query_limit=7\n".getBytes(StandardCharsets.ISO_8859_1));
    out.close();

    // The metadata path is given as a system property, so PropertyConfig finds xrebel.properties
    // in that folder.
    System.setProperty("xrebel.metadata.path", metadata.getAbsolutePath());
    System.setProperty("xrebel.io.query_limit", "9");
    try {
      PropertyConfig source = new PropertyConfig(new ProductRuntime());
      RebelConfiguration conf = new RebelConfiguration(source, metadata);

      // 42 can only come from the file.
      assertEquals(42, conf.maxLogLength);
      // 9 is the system property, which wins over the 7 in the file.
      assertEquals(9, conf.ioQueryLimit);
      assertEquals(metadata, conf.metadataDir);
      assertNull(source.getProperty("xrebel.not.set.anywhere"));
    } finally {
      System.clearProperty("xrebel.metadata.path");
      System.clearProperty("xrebel.io.query_limit");
    }
  }
}
