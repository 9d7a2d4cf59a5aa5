package org.zeroturnaround.common.args.store;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.zeroturnaround.common.Maybe;
import org.zeroturnaround.common.args.ArgChanges;
import org.zeroturnaround.common.args.ArgFormatter;
import org.zeroturnaround.common.args.IArgument;

/**
 * The JVM options of a WebSphere Liberty server: its <code>jvm.options</code> file, one argument a line; lines
 * starting with # are comments. A missing file holds no arguments and is created when arguments are added.
 */
public class WASLibertyTextFileArgStore implements IPersistentArgStore {

  private static final Charset UTF8 = Charset.forName("UTF-8");

  private final File jvmOptions;

  public WASLibertyTextFileArgStore(File jvmOptions) {
    this.jvmOptions = jvmOptions;
  }

  private List<String> readLines() {
    // A missing file, or a directory, reads as no lines.
    if (!jvmOptions.isFile()) {
      return new ArrayList<String>();
    }
    try {
      return new ArrayList<String>(Files.readAllLines(jvmOptions.toPath(), UTF8));
    } catch (IOException e) {
      throw new IllegalStateException("Unable to read " + jvmOptions, e);
    }
  }

  private static boolean isArgument(String line) {
    String trimmed = line.trim();
    return trimmed.length() > 0 && !trimmed.startsWith("#");
  }

  private static List<String> arguments(List<String> lines) {
    List<String> result = new ArrayList<String>();
    for (String line : lines) {
      if (isArgument(line)) {
        // Trimmed, so indentation plays no part in matching.
        result.add(line.trim());
      }
    }
    return result;
  }

  private ArgList read() {
    return new ArgList(arguments(readLines()), true);
  }

  /**
   * Each line stays where it stood: a removed argument's line goes, a changed argument stays in its place, and only
   * new arguments are added at the end.
   */
  @Override
  public void apply(ArgChanges changes) {
    List<String> lines = readLines();
    ArgList args = new ArgList(arguments(lines), true);
    List<String> changed = args.changed(changes, ArgFormatter.ID);
    // When nothing changed, the file is not written, and a missing file is not created.
    if (changed.equals(args.args)) {
      return;
    }
    ArgChanges removals = new ArgChanges();
    // Only the removals, to learn which original argument lines survive.
    removals.removals.addAll(changes.removals);
    // the arguments left after the removals, in their order; changed holds each of them (changed or not) at its index
    List<String> kept = args.changed(removals, ArgFormatter.ID);
    List<String> result = new ArrayList<String>();
    int k = 0;
    for (String line : lines) {
      if (!isArgument(line)) {
        result.add(line);
      } else if (k < kept.size() && line.trim().equals(kept.get(k))) {
        result.add(changed.get(k++));
      }
    }
    // What is left of changed after the kept arguments is the new ones. They go after all lines,
    // comments included.
    result.addAll(changed.subList(k, changed.size()));
    try {
      if (jvmOptions.getParentFile() != null) {
        // The directory is created so that a missing file can be written.
        jvmOptions.getParentFile().mkdirs();
      }
      // Every line is rewritten, ending with the platform's line separator.
      Files.write(jvmOptions.toPath(), result, UTF8);
    } catch (IOException e) {
      throw new IllegalStateException("Unable to write " + jvmOptions, e);
    }
  }

  @Override
  public boolean contains(IArgument arg) {
    return read().contains(arg);
  }

  @Override
  public List<IArgument> findAll(IArgument filter) {
    return read().findAll(filter);
  }

  @Override
  public Maybe<IArgument> findFirst(IArgument filter) {
    return read().findFirst(filter);
  }
}
