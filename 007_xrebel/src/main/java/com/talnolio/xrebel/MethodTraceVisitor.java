/*
 * A class visitor that builds one method-visitor chain per instance: stats collection, then
 * BranchSafetyChecker, then SimpleMethodFilter, all sharing one DebugContext. Each visited method
 * is handed to that chain under a key made of its name plus descriptor. With debug on, each key is
 * also logged.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.objectweb.asm.ClassVisitor;
import com.talnolio.xrebel.bundled.org.objectweb.asm.MethodVisitor;
import com.talnolio.xrebel.bundled.org.objectweb.asm.Opcodes;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;

import java.util.Map;

public class MethodTraceVisitor extends ClassVisitor {

  private static final Logger logger = LoggerFactory.getLogger("Trace");

  private final MethodVisitorChain chain;
  private final boolean debug;

  public MethodTraceVisitor(boolean debug, Map<String, MethodStats> methodInfos) {
    super(Opcodes.ASM9);
    this.debug = debug;
    DebugContext context = new DebugContext(methodInfos, debug, logger);
    // initialize returns the head link, so chain holds the stats visitor, already initialized
    // before any method is visited.
    chain = new MethodStatsVisitor(new BranchSafetyChecker(new SimpleMethodFilter())).initialize(context);
  }

  @Override
  public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
    // Name plus descriptor, for example "run()V", keeps overloads apart in the methodInfos map.
    String methodKey = name + desc;

    if (debug)
      logger.debug("method = " + methodKey);

    return chain.forMethod(methodKey);
  }
}
