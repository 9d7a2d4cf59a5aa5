/*
 * Instruments PatternsRequestCondition so that, while it matches a request, each match and pattern
 * pair added to the result is recorded in a ThreadLocalStringMap. Recording is cleared at the
 * start of each match. That happens at entry to getMatchingPatterns, or, when that method is
 * absent, at the getLookupPathForRequest call inside getMatchingCondition. When
 * getMatchingCondition builds its resulting condition, the recorded pairs are drained into that
 * copy. They can later be read through __xr__getUserDefinedPatterns.
 */
package com.talnolio.xrebel.reqint.mappings.springmvc.cbp;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtField;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.CtNewMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.bundled.javassist.expr.ExprEditor;
import com.talnolio.xrebel.bundled.javassist.expr.MethodCall;
import com.talnolio.xrebel.bundled.javassist.expr.NewExpr;
import com.talnolio.xrebel.cbp.JavassistClassBytecodeProcessor;
import com.talnolio.xrebel.reqint.mappings.springmvc.sdk.ThreadLocalStringMap;
import com.talnolio.xrebel.reqint.mappings.springmvc.sdk.XRebelPatternsRequestCondition;
import com.talnolio.xrebel.JavassistNames;

/**
 * Mapping discovery via match registering
 */
public class PatternsRequestConditionCBP extends JavassistClassBytecodeProcessor {
  /**
   * Compared against constructor calls in getMatchingCondition to find where the returned
   * condition is built.
   */
  private static final String patternsConditionClassName = JavassistNames.dotJoin("org", "springframework.web.servlet.mvc.condition.PatternsRequestCondition");

  @Override
  public void process(ClassPool pool, ClassLoader loader, CtClass clazz) throws CannotCompileException, NotFoundException {
    clazz.addInterface(pool.getCtClass(XRebelPatternsRequestCondition.class.getName()));

    // Holds the pairs recorded during the current match until they are moved into the new
    // condition.
    clazz.addField(CtField.make("private final " + ThreadLocalStringMap.class.getName() + " __xr__userDefinedPatterns = new " + ThreadLocalStringMap.class.getName() + "();", clazz));
    // Assigned only on copies built inside getMatchingCondition, so it stays null on conditions
    // created elsewhere.
    clazz.addField(CtField.make("private java.util.Map __xr__foundUserDefinedPatterns;", clazz));

    clazz.addMethod(CtNewMethod.make("public java.util.Map __xr__getUserDefinedPatterns() { " +
      " return __xr__foundUserDefinedPatterns;" +
      "}", clazz));

    // Decides where clearing and recording are woven in. getMatchingPatterns is used when present,
    // otherwise getMatchingCondition itself.
    boolean getMatchingPatternsAbsent;
    try {
      CtMethod getMatchingPatterns = clazz.getDeclaredMethod("getMatchingPatterns");
      // Clearing first drops pairs left by an earlier match that never reached the copy step.
      getMatchingPatterns.insertBefore("{ __xr__userDefinedPatterns.clear();}");
      getMatchingPatterns.instrument(new ExprEditor() {
        @Override
        public void edit(MethodCall methodCall) throws CannotCompileException {
          if ("add".equals(methodCall.getMethodName())) {
            // Records the pair, then runs the original add and keeps its result in $_, so the
            // collection receives the same value as before.
            methodCall.replace("{ __xr__userDefinedPatterns.add(match, pattern); $_ = $proceed($$);}");
          }
        }
      });
      getMatchingPatternsAbsent = false;
    } catch (NotFoundException e) {
      getMatchingPatternsAbsent = true;
    }

    final boolean getMatchingPatternsAbsentFinal = getMatchingPatternsAbsent;
    // Unlike getMatchingPatterns, this method is required. If it is absent, NotFoundException
    // leaves process after the interface, fields and getter were already added.
    CtMethod getMatchingCondition = clazz.getDeclaredMethod("getMatchingCondition");
    getMatchingCondition.instrument(new ExprEditor() {
      @Override
      public void edit(MethodCall methodCall) throws CannotCompileException {
        // When getMatchingPatterns was instrumented, calls here are left alone so pairs are
        // neither cleared nor recorded twice.
        if (getMatchingPatternsAbsentFinal) {
          if ("getLookupPathForRequest".equals(methodCall.getMethodName())) {
            // In this layout the lookup-path call marks the start of a match, so stale pairs are
            // dropped there.
            methodCall.replace("{ __xr__userDefinedPatterns.clear(); $_ = $proceed($$);}");
          } else if ("add".equals(methodCall.getMethodName())) {
            methodCall.replace("{ __xr__userDefinedPatterns.add(match, pattern); $_ = $proceed($$);}");
          }
        }
      }

      @Override
      public void edit(NewExpr newExpr) throws CannotCompileException {
        // Applies whatever the flag is, because the resulting condition is built here in both
        // layouts.
        if (patternsConditionClassName.equals(newExpr.getClassName())) {
          // removeAll returns the recorded pairs and empties the store, so the next match starts
          // fresh. The constructed copy itself is still returned as the expression's value.
          newExpr.replace("{org.springframework.web.servlet.mvc.condition.PatternsRequestCondition copy = $proceed($$); copy.__xr__foundUserDefinedPatterns = __xr__userDefinedPatterns.removeAll(); $_ = copy;}");
        }
      }
    });
  }
}
