/*
 * process rewrites every declared begin, commit or rollback method. The new body registers the
 * call through registerJPACall with a null entity id, calls a copy of the original with the same
 * arguments, and in a finally block calls doneCall when registration returned true.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.cbp.AbstractBytecodeTransformer;
import com.talnolio.xrebel.orm.sdk.ORMCollector;

import java.util.Arrays;
import java.util.HashSet;

/**
 * Reports transaction begin, commit and rollback calls to the ORM collector.
 */
public class TransactionInstrumenter extends AbstractBytecodeTransformer {

  /**
   * Matched by simple name, so overloads are included.
   */
  private static final HashSet<String> transactionMethodNames = new HashSet<String>(Arrays.asList(new String[]{
      "begin",
      "commit",
      "rollback"
  }));

  @Override
  public void process(ClassPool cp, ClassLoader cl, CtClass cc) throws CannotCompileException, NotFoundException {
    for (CtMethod m : cc.getDeclaredMethods()) {
      if (transactionMethodNames.contains(m.getName())) {
        instrumentMethod(cc, m);
      }
    }
  }

  private void instrumentMethod(CtClass cc, CtMethod m) throws CannotCompileException, NotFoundException {
    CtMethod copy = JavassistNames.copyMethod(m);

    // The copy's result is not returned. If registerJPACall throws, outer stays false and doneCall
    // is skipped.
    m.setBody("{" +
        "  boolean outer = false;" +
        "  try {" +
        "    outer = " + com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor.inject(ORMCollector.class) + ".registerJPACall($0, \"" + cc.getName() + "\", \"" + m.getName() + "\", $args, null);" +
        "    " + copy.getName() + "($$);" +
        "  } finally {" +
        "    if (outer) { " + com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor.inject(ORMCollector.class) + ".doneCall(); }" +
        "  }" +
        "}"
    );
  }

}
