package com.talnolio.xrebel.profilingconf;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

/**
 * The rules of profiling-config.xml: class and method entries of one class merge into one class config (setName
 * stripped, appendToName keeps its leading space), whitelist lines are trimmed, counts are kept; an error in the file
 * turns custom profiling off.
 */
public class ProfilingConfigLoaderTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  private ProfilingConfig load(String xml) throws Exception {
    File file = tmp.newFile();
    Files.write(file.toPath(), xml.getBytes(StandardCharsets.UTF_8));
    // Each load writes its XML to a new temporary file.
    return new ProfilingConfigLoader(file).load();
  }

  @Test
  public void entriesOfOneClassMergeAndWhitelistLinesAreTrimmed() throws Exception {
    // a.Service has two entries: one for method find with appendToName, and one class-level entry
    // with setName.
    ProfilingConfig config = load("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<profilingConfig>\n"
        + "  <entryPoint class=\"a.Service\" method=\"find\" appendToName=\" /find \"/>\n"
        + "  <entryPoint class=\"a.Service\" setName=\" /svc \"/>\n"
        + "  <entryPoint pattern=\"a.*\" setName=\"/p\"/>\n"
        + "  <tracingWhitelist>\n    a.b\n\n    c.d\n  </tracingWhitelist>\n</profilingConfig>\n");

    assertEquals(ConfigStatus.NON_EMPTY_CONFIG, config.status);
    ClassProfilingConfig service = config.classEntries.get("a.Service");
    // setName " /svc " is trimmed on both sides to "/svc".
    assertEquals(new EntryPointName("/svc", true), service.defaultEntry.get().entryPointName.get());
    // appendToName " /find " loses its trailing space but keeps its leading one.
    assertEquals(new EntryPointName(" /find", false), service.entries.get("find").entryPointName.get());
    assertEquals("a.*", config.rules.get(0).pattern);
    // Lines are trimmed and the empty line between them is dropped.
    assertEquals(Arrays.asList("a.b", "c.d"), config.ignoredNames);
    // 3 entryPoint elements; 2 of them have setName (the class entry and the pattern); 1 has
    // appendToName.
    assertEquals(Arrays.asList(3, 2, 1), Arrays.asList(config.limits.entryPoints, config.limits.setName, config.limits.appendToName));
  }

  @Test
  public void aPatternWithoutANameTurnsCustomProfilingOff() throws Exception {
    // assertSame: a bad file yields the shared BAD_INSTANCE itself, whether from a pattern with no
    // name or a root element other than profilingConfig.
    assertSame(ProfilingConfig.BAD_INSTANCE, load("<profilingConfig><entryPoint pattern=\"a.*\"/></profilingConfig>"));
    assertSame(ProfilingConfig.BAD_INSTANCE, load("<profiling><entryPoint class=\"a.B\"/></profiling>"));
  }
}
