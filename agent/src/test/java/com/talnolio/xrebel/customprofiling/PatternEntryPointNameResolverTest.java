package com.talnolio.xrebel.customprofiling;

import com.talnolio.xhub.protocol.summaries.EventSummary;
import com.talnolio.xrebel.bundled.com.google.common.base.Optional;
import com.talnolio.xrebel.profilingconf.EntryPointName;
import com.talnolio.xrebel.profilingconf.ProfilingConfigLoader;
import com.talnolio.xrebel.sdk.CustomEndpointData;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import static org.junit.Assert.assertEquals;

/**
 * Entry point patterns of profiling-config.xml name the requests whose summary matches: alone, in front of a name the
 * entry point methods appended, and not over a name they set.
 */
public class PatternEntryPointNameResolverTest {

  @Rule
  public TemporaryFolder tmp = new TemporaryFolder();

  @Test
  public void patternNamePrefixesAppendedNamesAndYieldsToSetNames() throws Exception {
    File file = tmp.newFile();
    // "a.Job.*" matches method run of a.Job, and its name is "/jobs".
    Files.write(file.toPath(), "<profilingConfig><entryPoint pattern=\"a.Job.*\" appendToName=\"/jobs\"/></profilingConfig>".getBytes(StandardCharsets.UTF_8));
    PatternEntryPointNameResolver resolver = new PatternEntryPointNameResolver(new ProfilingConfigLoader(file).load());
    // The summary and the call context describe the same class and method, so the pattern matches
    // both.
    EventSummary summary = new CustomEndpointData("a.Job", "run").getSummary(null);
    EntryPointCallContext call = new EntryPointCallContext(null,
        new EntryPointInfos.EntryPointInfo("a.Job", "run", null, Optional.<EntryPointName>absent(), false));

    // With no earlier name, the pattern's name is used by itself, not marked as set.
    assertEquals(new EntryPointName("/jobs", false), resolver.resolve(summary, call, Optional.<EntryPointName>absent()).get());
    // A name that is not set (false) gets the pattern's name in front: "/jobs" + "/nightly" =
    // "/jobs/nightly".
    assertEquals(new EntryPointName("/jobs/nightly", false), resolver.resolve(summary, call, Optional.of(new EntryPointName("/nightly", false))).get());
    // A set name (true) is returned unchanged; the pattern does not prefix it.
    assertEquals(new EntryPointName("/set", true), resolver.resolve(summary, call, Optional.of(new EntryPointName("/set", true))).get());
  }

  @Test
  public void methodNameWithDollarSignIsRenderedLiterally() throws Exception {
    File file = tmp.newFile();
    // ${method} is replaced by the matched method's name.
    Files.write(file.toPath(), "<profilingConfig><entryPoint pattern=\"a.Job.*\" appendToName=\"/jobs/${method}\"/></profilingConfig>".getBytes(StandardCharsets.UTF_8));
    PatternEntryPointNameResolver resolver = new PatternEntryPointNameResolver(new ProfilingConfigLoader(file).load());
    EventSummary summary = new CustomEndpointData("a.Job", "lambda$run$0").getSummary(null);
    EntryPointCallContext call = new EntryPointCallContext(null,
        new EntryPointInfos.EntryPointInfo("a.Job", "lambda$run$0", null, Optional.<EntryPointName>absent(), false));

    // The "$" characters of a synthetic lambda name must come out as they are. Passing the name
    // through a regex replacement unquoted would read "$run" as a group reference.
    assertEquals(new EntryPointName("/jobs/lambda$run$0", false), resolver.resolve(summary, call, Optional.<EntryPointName>absent()).get());
  }
}
