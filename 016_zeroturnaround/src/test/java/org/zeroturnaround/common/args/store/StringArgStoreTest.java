package org.zeroturnaround.common.args.store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;

import org.junit.Test;
import org.zeroturnaround.common.args.Arg;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.ArgFormatter;
import org.zeroturnaround.common.args.ArgRegex;

public class StringArgStoreTest {

  /** The agent's additions carry its removals: an older agent path and older property values are replaced. */
  @Test
  public void additionsReplaceWhatTheRemovalsMatch() {
    StringArgStore store = new StringArgStore("-Xmx1g -javaagent:/old/xrebel.jar -Dxrebel.ide.version=1.0 -ea", ArgFormatter.QUOTED, true);
    ArgChanges changes = new ArgChanges();
    changes.add(Arg.tripleWithPath("-javaagent", ":", new File("/new dir/xrebel.jar")).withValuesMatching(".*xrebel\\.jar"));
    changes.add(Arg.property("xrebel.ide.version", "2.0"));
    ArgChanges removals = new ArgChanges();
    removals.remove(Arg.tripleWithPath("-javaagent", ":", new File(".")).withValuesMatching(".*xrebel\\.jar"));
    removals.remove(Arg.property("xrebel.ide.version", "2.0"));
    // Merging the removals lets the additions replace the old agent path and the old property
    // value instead of adding beside them.
    changes.merge(removals);

    String result = store.preview(changes);

    // The new path has a space, so QUOTED wraps it in quotes; the replaced arguments end up after
    // the kept ones.
    assertEquals("-Xmx1g -ea -javaagent:\"" + new File("/new dir/xrebel.jar").getAbsolutePath() + "\" -Dxrebel.ide.version=2.0", result);
    assertTrue(new StringArgStore(result, ArgFormatter.QUOTED, true).contains(new ArgRegex("-javaagent:.*xrebel\\.jar")));
  }

  /** Launch configurations are only written when their arguments change. */
  @Test
  public void changesThatChangeNothingGiveTheOriginalString() {
    String original = "-Xmx1g   ${xrebel_args}";
    StringArgStore store = new StringArgStore(original, ArgFormatter.QUOTED, true);

    // assertSame: a result with no change must be the very same string, spacing included.
    assertSame(original, store.preview(ArgChanges.addOne(Arg.simple("${xrebel_args}"))));
  }

  @Test
  public void wslFormatterWritesWindowsPathsTheWayWslSeesThem() {
    // The drive letter becomes /mnt/<lowercase drive> and backslashes become slashes.
    assertEquals("/mnt/c/Program Files/x.jar", ArgFormatter.WSL.formatPath("C:\\Program Files\\x.jar"));
  }
}
