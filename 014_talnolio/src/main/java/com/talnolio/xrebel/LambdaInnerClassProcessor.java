/*
 * Patches the JDK lambda metafactory class so that each generated lambda class is recorded in
 * CompletableFutureCollector.NAME_MAP against its implementation method, written as class name,
 * dot, method name. When needsLambdaTransform holds, the class bytes also pass through
 * LambdaTransformer.transform before the class is defined. Two method shapes are handled:
 * generateInnerClass, which calls defineHiddenClass and lookupClass, and spinInnerClass, which
 * calls defineAnonymousClass. process tries the first and falls back to the second on
 * NotFoundException.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.expr.ExprEditor;
import com.talnolio.xrebel.bundled.javassist.expr.MethodCall;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.jdk.cbp.sdk.LambdaTransformer;
import com.talnolio.xrebel.util.VersionComparator;

public class LambdaInnerClassProcessor extends JavassistClassBytecodeProcessor {

  /**
   * Version string handed in by JdkPatchesModule from agent settings; it may be null.
   */
  private final String version;

  public LambdaInnerClassProcessor(String version) {
    this.version = version;
  }

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass cc) throws CannotCompileException, NotFoundException {
    try {
      instrumentGenerateInnerClass(cc);
    } catch (NotFoundException ex) {
      // falls back to spinInnerClass when generateInnerClass is absent
      instrumentSpinInnerClass(cc);
    }
  }

  private void instrumentSpinInnerClass(CtClass cc) throws NotFoundException, CannotCompileException {
    CtMethod spinInnerClass = cc.getDeclaredMethod("spinInnerClass");

    // The second argument of defineAnonymousClass is reassigned to transform(second, first) before
    // $proceed makes the original call with all arguments.
    if (needsLambdaTransform())
      spinInnerClass.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          if ("defineAnonymousClass".equals(m.getMethodName()))
            m.replace("$2 = " + LambdaTransformer.class.getName() + ".transform($2, $1);"
                    + "$_ = $proceed($$); ");
        }
      });

    spinInnerClass.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // $_ is the class returned by defineAnonymousClass, so the map entry is keyed by the
        // defined class.
        if ("defineAnonymousClass".equals(m.getMethodName()))
          m.replace("$_ = $proceed($$); " + "com.talnolio.xrebel.async.completablefuture.sdk.CompletableFutureCollector.NAME_MAP.put($_, this.implMethodClassName+\".\"+this.implMethodName);");
      }
    });
  }

  private void instrumentGenerateInnerClass(CtClass cc) throws CannotCompileException, NotFoundException {
    CtMethod generateInnerClass = cc.getDeclaredMethod("generateInnerClass");

    if (needsLambdaTransform())
      generateInnerClass.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall m) throws CannotCompileException {
          // In this shape, the first argument of defineHiddenClass is transformed, with the
          // metafactory's targetClass field passed as context.
          if ("defineHiddenClass".equals(m.getMethodName()))
            m.replace("$1 = " + LambdaTransformer.class.getName() + ".transform($1, this.targetClass); "
                    + "$_ = $proceed($$); ");
        }
      });

    generateInnerClass.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall m) throws CannotCompileException {
        // Here NAME_MAP is keyed on the result of each lookupClass call inside generateInnerClass,
        // not on the defineHiddenClass result.
        if ("lookupClass".equals(m.getMethodName()))
          m.replace("$_ = $proceed($$); " + "com.talnolio.xrebel.async.completablefuture.sdk.CompletableFutureCollector.NAME_MAP.put($_, this.implMethodClassName+\".\"+this.implMethodName);");
      }
    });
  }

  /**
   * A null version counts as unknown and enables the transform. Otherwise the answer is
   * VersionComparator.isNewer(version, "2019.1.3"). When it is false, only the NAME_MAP edits are
   * applied.
   */
  private boolean needsLambdaTransform() {
    // unknown version
    if (version == null)
      return true;

    if (VersionComparator.isNewer(version, "2019.1.3"))
      return true;

    return false;
  }
}
