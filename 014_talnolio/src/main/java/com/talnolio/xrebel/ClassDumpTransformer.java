/*
 * Writes the bytes of every class whose name fully matches a regular expression to disk through a
 * ClassDumper, and never changes the class: it always returns null.
 */
package com.talnolio.xrebel;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;
import java.util.regex.Pattern;

public class ClassDumpTransformer implements ClassFileTransformer {

  private final ClassDumper dumper;
  private final Pattern pattern;

  public ClassDumpTransformer(ClassDumper dumper, String pattern) {
    this.dumper = dumper;
    this.pattern = Pattern.compile(pattern);
  }

  @Override
  public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
      ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
	byte[] mutated = null;
    // matches() needs the whole name to match, and the name comes in the slash-separated internal
    // form, e.g. com/foo/Bar.
    if (pattern.matcher(className).matches()) {
      dumper.dumpClass(className, classfileBuffer);
    }
    return mutated;
  }

}
