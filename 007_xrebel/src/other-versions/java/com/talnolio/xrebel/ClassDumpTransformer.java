/*
 * Writes out the bytes of each class whose internal name matches a regular expression, using a
 * ClassDumper. transform always returns null, so the class itself is never changed.
 */
package com.talnolio.xrebel;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;
import java.util.regex.Pattern;

public class ClassDumpTransformer implements ClassFileTransformer {
    private final ClassDumper dumper;
    private final Pattern classNamePattern;

    public ClassDumpTransformer(ClassDumper dumper, String classNameRegex) {
        this.dumper = dumper;
        // Compiled once. matches() requires the whole internal name, such as com/foo/Bar, to
        // match, not just part of it.
        this.classNamePattern = Pattern.compile(classNameRegex);
    }

    @Override
    public byte[] transform(ClassLoader loader, String className,
                            Class<?> clazz, ProtectionDomain protectionDomain,
                            byte[] oldClassfileBuffer)
            throws IllegalClassFormatException {
        if (classNamePattern.matcher(className).matches()) {
            // Receives the buffer as produced by any transformers that ran earlier in the chain.
            dumper.dumpClass(className, oldClassfileBuffer);
        }

        return null;
    }
}
