/*
 * A link in a method-visitor chain: it is initialized once with a shared context, then asked for a
 * visitor per method key.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.objectweb.asm.MethodVisitor;

interface MethodVisitorChain {
  MethodVisitorChain initialize(DebugContext instrumentationContext);

  MethodVisitor forMethod(String methodKey);
}
