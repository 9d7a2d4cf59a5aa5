/*
 * A ClassFileTransformer that adds tracing to classes chosen by the TracingFilter, using two ASM
 * passes over the original bytes. The first pass runs MethodTraceVisitor, optionally behind
 * HierarchyCheckingClassVisitor, and only fills a shared map with analysis results. The second
 * pass sends events through LocalVariableFilterVisitor, then ConstantSetterVisitor, then
 * InstrumentingClassVisitor, which reads that map, then into the ClassWriter, with an optional
 * text dump placed just before the writer. Classes that are not chosen or are excluded come back
 * unchanged, and any failure also returns the original bytes.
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
import com.talnolio.xrebel.sdk.traces.TracingFilter;
import com.talnolio.xrebel.sdk.traces.XRebelTracingFilter;
import com.talnolio.xrebel.traces.TracesConfiguration;
import com.talnolio.xrebel.util.ClassNameUtils;
import com.talnolio.xrebel.util.cbp.asm.DoNotTransform;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.atomic.AtomicLong;

public class TraceCollectingTransformer implements ClassFileTransformer {

  private static final Logger log = LoggerFactory.getLogger("Trace");

  static final AtomicLong instanceCounter = new AtomicLong(1);

  /**
   * Evaluated once when the class loads; when true, every constructor call logs a warning.
   */
  public static final boolean CONSTRUCTORS_UNSUPPORTED = SuperInitVerifier.isSuperInitInBranchSupported();

  /**
   * One context shared by all transformed classes; ConstantSetterVisitor also writes method info
   * into its registry.
   */
  private InstrumentationContext traceVisitorFactory;
  private final TracesConfiguration configuration;
  private final TracingFilter filter;
  /**
   * Null disables exclusion by Class object.
   */
  private final Set<Class<?>> excludedClasses;

  public TraceCollectingTransformer(TracesConfiguration config, TracingFilter filter) {
    this(config, filter, ClassNameUtils.convertToInternalClassname(TraceLog.class.getName()),
         ClassNameUtils.convertToInternalClassname(TraceContext.class.getName()), null);
  }

  public TraceCollectingTransformer(TracesConfiguration config, TracingFilter filter, Set<Class<?>> excludedClasses) {
    this(config, filter, ClassNameUtils.convertToInternalClassname(TraceLog.class.getName()),
         ClassNameUtils.convertToInternalClassname(TraceContext.class.getName()), excludedClasses);
  }

  /**
   * Takes internal, slash-separated names of the tracer owner and context types; the public
   * constructors supply TraceLog and TraceContext converted to that form.
   */
  TraceCollectingTransformer(TracesConfiguration config, TracingFilter filter, String tracerOwnerClassName, String tracerContextClassName, Set<Class<?>> excludedClasses) {
    this.configuration = config;
    this.filter = filter;
    this.excludedClasses = excludedClasses;

    log.trace("Initializing ASM Trace Collecting Transformer");
    this.traceVisitorFactory = InstrumentationContext.Builder
      .create()
      .setTracerOwner(tracerOwnerClassName)
      .setTracerType(tracerContextClassName)
      .setLogLineNumbers(config.lineNumbers)
      .setLogger(log)
      .setMethodFilter(XRebelTracingFilter.blacklistExcludedMethods)
      .build();

    if (CONSTRUCTORS_UNSUPPORTED)
      log.warn("This version of Java does not allow to properly instrument constructors.");
  }

  @Override
  public byte[] transform(ClassLoader classLoader, String classNameVM, Class<?> clazzBeingRedefined, ProtectionDomain domain, byte[] buffer) throws IllegalClassFormatException {
    // The JVM passes internal names with slashes, and the filter expects dotted names.
    if (!this.filter.isTracedClass(classNameVM.replace('/', '.'))) {
      if (configuration.dumpBytecodeAll)
        dumpBytecode(buffer);
      return buffer;
    }

    if (this.excludedClasses != null) {
      // clazzBeingRedefined is null on first load, so this exclusion applies only to redefinition
      // or retransformation.
      if (clazzBeingRedefined != null && this.excludedClasses.contains(clazzBeingRedefined)) {
        if (configuration.dumpBytecodeAll)
          dumpBytecode(buffer);
        return buffer;
      }
    }

    try {
      // With flags 0 the writer computes neither max stack nor frames, so the visitors in front of
      // it must pass correct ones.
      ClassWriter writer = new ClassWriter(0);
      ClassVisitor v = writer;
      
      // Placed directly before the writer, so it prints the final instrumented bytecode.
      if (configuration.dumpBytecode)
        v = new TraceClassVisitor(v, openDumpWriter());

      // Filled by the first pass and read by InstrumentingClassVisitor in the second; the passes
      // must run in this order.
      HashMap sourceDebugInfo = new HashMap<>(5);
      ClassVisitor tmp = new MethodTraceVisitor(configuration.printAnalysis, sourceDebugInfo);
      
      if (configuration.ignoreCollections)
        tmp = new HierarchyCheckingClassVisitor(tmp);

      // MethodTraceVisitor is given no downstream visitor here, so this pass produces no bytes and
      // only collects analysis.
      new ClassReader(buffer).accept(tmp, 0);
      
      // ConstantSetterVisitor must sit directly in front of InstrumentingClassVisitor to turn off
      // its line logging and to receive its MethodTracingVisitor instances.
      tmp = new InstrumentingClassVisitor(v, traceVisitorFactory, sourceDebugInfo, configuration.constructors);
      tmp = new ConstantSetterVisitor(tmp, traceVisitorFactory);
      tmp = new LocalVariableFilterVisitor(log, tmp);
      // 8 = ClassReader.EXPAND_FRAMES
      new ClassReader(buffer).accept(tmp, 8);
      
      return writer.toByteArray();
    } catch (DoNotTransform e) {
      // DoNotTransform signals that a class should be skipped, and the original bytes are returned
      // below.
      log.trace("Transformation skipped: " + e.getMessage());
    } catch (Throwable e) {
      // Any other failure, Errors included, is logged, and the class loads unmodified.
      logFailure(classNameVM, e);
    }
    return buffer;
  }

  private void dumpBytecode(byte[] buffer) {
    // Dumping is best effort; an IOException while opening the output is ignored.
    try {
      new ClassReader(buffer).accept(new TraceClassVisitor(openDumpWriter()), 0);
    } catch (IOException e) {
    }
  }

  private PrintWriter openDumpWriter() throws IOException {
    PrintWriter printWriter;
    // An existing directory gets xrebel-bytecode.dump inside it, and an existing file is appended
    // to with auto-flush. A missing path, or no path, writes to standard output.
    if (configuration.dumpBytecodePath != null) {
      File outputFile = new File(configuration.dumpBytecodePath);
      if (outputFile.exists()) {
        if (outputFile.isDirectory()) {
          outputFile = new File(outputFile, "xrebel-bytecode.dump");
        }
        printWriter = new PrintWriter(new FileWriter(outputFile, true), true);
      } else {
        printWriter = new PrintWriter(System.out);
      }
    } else {
      printWriter = new PrintWriter(System.out);
    }
    return printWriter;
  }

  protected void logFailure(String className, Throwable e) {
    // The full stack trace is logged only when trace logging is enabled; otherwise only the class
    // name, exception type and message are logged.
    if (log.isTraceEnabled())
      log.info("Transformation failed for {}", className, e);
    else
      log.info("Transformation failed for {}: {}: {}", className, e.getClass().getName(), e.getMessage());
  }
}
