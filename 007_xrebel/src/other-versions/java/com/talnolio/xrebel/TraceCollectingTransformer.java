/*
 * Instruments loaded classes for tracing as a java.lang.instrument ClassFileTransformer. The
 * constructor builds a blacklist filter, a whitelist filter and one InstrumentationConfig shared
 * by every transform call. transform leaves blacklisted classes alone unless they are also
 * whitelisted. Other classes are read twice: first through MethodTraceVisitor to fill per-method
 * MethodStats, then through the instrumenting chain into a ClassWriter. Any failure returns the
 * original bytes, so the class still loads unchanged.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.objectweb.asm.ClassReader;
import com.talnolio.xrebel.bundled.org.objectweb.asm.ClassVisitor;
import com.talnolio.xrebel.bundled.org.objectweb.asm.ClassWriter;
import com.talnolio.xrebel.bundled.org.objectweb.asm.util.TraceClassVisitor;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.traces.TraceContext;
import com.talnolio.xrebel.sdk.traces.TraceLog;
import com.talnolio.xrebel.traces.TracesConfiguration;
import com.talnolio.xrebel.util.filters.ClassNameFilter;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class TraceCollectingTransformer implements ClassFileTransformer {
  private static final Logger logger = LoggerFactory.getLogger("Trace");

  /**
   * Platform packages, which are skipped unless a whitelist pattern also matches them.
   */
  private static final List<String> blacklistPatterns = Arrays.asList(
    "java.*",
    "javax.*",
    "sun.*",
    "sunw.*",
    "jdk.internal.*",
    "com.sun.*"
  );

  /**
   * Whitelisted names are transformed even when a blacklist pattern matches; for example,
   * com.sun.faces.* overrides com.sun.*.
   */
  private static final List<String> whitelistPatterns = Arrays.asList(
    "org.springframework.samples.*",
    "com.talnolio.xhub.server.*",
    "com.sun.faces.*"
  );

  // Class names mapped to the method keys (a name, or a name with descriptor) to instrument in them.
  private static Map<String, Set<String>> defaultInstrumentedMethods() {
    Map<String, Set<String>> map = new HashMap<String, Set<String>>();

    map.put("java.util.concurrent.FutureTask", SetFactory.of("get"));

    // Keys here carry descriptors, so only these exact join overloads are instrumented on each
    // kind of VM.
    if (JvmInfo.isIbmVm) {
      map.put("java.lang.Thread", SetFactory.of("join()V", "join(JI)V"));
    } else {
      map.put("java.lang.Thread", SetFactory.of("join(J)V"));
    }

    return map;
  }

  /**
   * Global counter for unique ids.
   */
  final static AtomicLong idCounter = new AtomicLong(1);

  private final ClassNameFilter blacklistFilter;
  private final ClassNameFilter whitelistFilter;
  private final Map<String, Set<String>> methodsByClass;
  /**
   * Evaluated once when the class loads; the constructor only logs a warning when it is set.
   */
  public static final boolean constructorInstrumentationUnsupported = SuperInitVerifier.isVerifierBroken();
  private InstrumentationConfig traceInstrumenter;
  private final TracesConfiguration config;

  public TraceCollectingTransformer(TracesConfiguration config, List<String> blacklist) {
    this(config, blacklist, null);
  }

  public TraceCollectingTransformer(TracesConfiguration config, List<String> blacklist, List<String> whitelist) {
    this(config,
         blacklist, whitelist,
         ClassNames.toInternalName(TraceLog.class.getName()),
         ClassNames.toInternalName(TraceContext.class.getName()));
  }

  /**
   * This package-private form takes the internal names of the hook and owner classes directly; the
   * public constructors pass the names of TraceLog and TraceContext.
   */
  TraceCollectingTransformer(TracesConfiguration config, List<String> blacklist,
                                    List<String> whitelist, String traceLogOwner, String tracerOwner) {

    this.methodsByClass = defaultInstrumentedMethods();
    this.config = config;
    logger.trace("Initializing ASM Trace Collecting Transformer");

    blacklistFilter = ClassNameFilter.combine(ClassNameFilter.DEFAULT_PATTERNS, blacklistPatterns, blacklist);
    logger.info("Blacklist: " + blacklistFilter.toString());

    // Every class with default methods to instrument is whitelisted, so java.lang.Thread and
    // java.util.concurrent.FutureTask get past the java.* blacklist.
    List<String> instrumentedClasses = ArrayListFactory.newArrayList();
    for (String className : methodsByClass.keySet()) {
      instrumentedClasses.add(className);
    }
    whitelistFilter = ClassNameFilter.combine(whitelistPatterns, whitelist, instrumentedClasses);
    logger.info("Whitelist: " + whitelistFilter.toString());

    traceInstrumenter = InstrumentationConfig.Builder.builder()
      .setHookOwner(traceLogOwner)
      .setOwnerClass(tracerOwner)
      .setInstrumentationOptions(config.instrumentationOptions)
      .setLogger(logger)
      .setFilters(methodsByClass)
      .build();

    if (constructorInstrumentationUnsupported) {
      logger.warn("This version of Java does not allow to properly instrument constructors.");
    }
  }

  @Override
  public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
                          ProtectionDomain protectionDomain, byte[] classfileBuffer)
    throws IllegalClassFormatException {
    // A class is skipped only when it matches the blacklist and not the whitelist; with
    // dumpSkipped, its untouched bytecode is printed first.
    if (!whitelistFilter.matches(className) && blacklistFilter.matches(className)) {
      if (config.dumpSkipped) {
        dumpBytecode(classfileBuffer);
      }
      return classfileBuffer;
    }

    try {
      // Flags 0 means ASM computes neither max stack nor frames, so the downstream visitors must
      // keep them valid.
      ClassWriter writer = new ClassWriter(0);
      ClassVisitor visitor = writer;

      if (config.dumpInstrumented) {
        PrintWriter pw = openDumpWriter();
        if (pw != null) {
          visitor = new TraceClassVisitor(visitor, pw);
        }
      }

      // The first pass only fills statsMap, keyed per method, and produces no output;
      // MethodInstrumenter reads the map in the second pass.
      Map<String, MethodStats> statsMap = new HashMap<String, MethodStats>(5);
      ClassVisitor statsVisitor = new MethodTraceVisitor(config.methodStatsOptions, statsMap);
      if (config.guardCollectionClasses) {
        statsVisitor = new CollectionClassGuard(statsVisitor);
      }
      ClassReader cr = new ClassReader(classfileBuffer);
      cr.accept(statsVisitor, 0);

      if (logger.isTraceEnabled()) {
        List<String> problems = new ArrayList<String>();
        for (Map.Entry<String, MethodStats> e : statsMap.entrySet()) {
          if (e.getValue().getFlagged()) {
            problems.add(e.getKey());
          }
        }
      }

      // The chain is built inside out: events reach InvalidLocalVariableFilter first, then
      // ConstantTrackingClassVisitor, whose delegate must be the MethodInstrumenter it inspects,
      // then the dump printer if there is one, then the writer.
      ClassVisitor cv = new MethodInstrumenter(visitor, traceInstrumenter, statsMap);
      cv = new ConstantTrackingClassVisitor(cv, traceInstrumenter);
      cv = new InvalidLocalVariableFilter(logger, cv);
      cr = new ClassReader(classfileBuffer);
      cr.accept(cv, ClassReader.EXPAND_FRAMES);
      return writer.toByteArray();
    } catch (LightweightException le) {
      // LightweightException marks an expected skip and is logged at trace level only; both this
      // case and any other Throwable fall through to return the original bytes.
      logger.trace("Transformation skipped: " + le.getMessage());
    } catch (Throwable t) {
      logTransformationFailure(className, t);
    }

    return classfileBuffer;
  }

  /**
   * Prints a textual disassembly of a skipped class; an IOException while opening the dump file is
   * ignored, and nothing is printed.
   */
  private void dumpBytecode(byte[] classfileBuffer) {
    try {
      PrintWriter pw = openDumpWriter();
      if (pw != null) {
        ClassReader cr = new ClassReader(classfileBuffer);
        cr.accept(new TraceClassVisitor(pw), 0);
      }
    } catch (IOException e) {
      // Ignore
    }
  }

  /**
   * Appends to dumpPath with autoflush, using xrebel-bytecode.dump inside it when dumpPath is a
   * directory; an unset or nonexistent path falls back to standard output.
   */
  private PrintWriter openDumpWriter() throws IOException {
    if (config.dumpPath != null) {
      File file = new File(config.dumpPath);
      if (file.exists()) {
        if (file.isDirectory()) {
          file = new File(file, "xrebel-bytecode.dump");
        }

        return new PrintWriter(new FileWriter(file, true), true);
      }
    }

    return new PrintWriter(System.out);
  }

  /**
   * With trace logging on, the throwable is passed last so that the full stack trace is logged;
   * otherwise only the class name, exception class and message appear.
   */
  protected void logTransformationFailure(String className, Throwable t) {
    if (logger.isTraceEnabled()) {
      logger.info("Transformation failed for {}", className, t);
    } else {
      logger.info("Transformation failed for {}: {}: {}", className, t.getClass().getName(), t.getMessage());
    }
  }
}
