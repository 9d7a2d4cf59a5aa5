package org.zeroturnaround.common.args.store;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.zeroturnaround.common.args.Arg;
import org.zeroturnaround.common.args.ArgChanges;

public class WASLibertyTextFileArgStoreTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  /** A Liberty server has no jvm.options until one is written. */
  @Test
  public void missingFileIsCreatedWithTheAdditions() throws Exception {
    // The parent directories do not exist either.
    File jvmOptions = new File(tmp.getRoot(), "usr/servers/defaultServer/jvm.options");
    new WASLibertyTextFileArgStore(jvmOptions).apply(ArgChanges.addOne(Arg.property("a", "b")));

    // Line endings are normalised so the test passes whatever separator the platform writes.
    assertEquals("-Da=b\n", new String(Files.readAllBytes(jvmOptions.toPath()), StandardCharsets.UTF_8).replace("\r\n", "\n"));
  }
}
