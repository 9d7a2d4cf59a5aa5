/*
 * Gives static code a way to run class bytes through the XRebel transformer. The constructor
 * stores the injected transformer and publishes itself to the volatile INSTANCE field. The
 * transformation only takes effect once injection has created the singleton.
 */
package com.talnolio.xrebel.jdk.cbp.sdk;

import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.objectweb.asm.ClassReader;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;

import java.lang.instrument.ClassFileTransformer;

@Singleton
public class LambdaTransformer {

  private static final Logger log = LoggerFactory.getLogger(LambdaTransformer.class);
  private static volatile LambdaTransformer INSTANCE;

  private final ClassFileTransformer xrebelTransformer;

  @Inject
  public LambdaTransformer(BoottimeServices services) {
    xrebelTransformer = services.getTransformer();
    INSTANCE = this;
  }

  /**
   * Runs the class bytes through the XRebel transformer, returning the
   * original bytes if it is not set up, makes no change or fails.
   */
  public static byte[] transform(byte[] classfileBuffer, Class<?> cls) {
    // Not created yet
    if (INSTANCE == null)
      return classfileBuffer;
    // Starting from the input bytes means every path without a usable result returns the bytes
    // unchanged.
    byte[] result = classfileBuffer;
    try {
      // The parser is used only to read the internal class name. Malformed bytes throw here and
      // are caught below.
      ClassReader reader = new ClassReader(classfileBuffer);
      // For classes loaded by the bootstrap loader this is null, and it is passed on as is.
      ClassLoader classLoader = cls.getClassLoader();
      // Null for the class being redefined and for the protection domain means the call is treated
      // as a first load, not a redefinition.
      byte[] bytecode = INSTANCE.xrebelTransformer.transform(
              classLoader, reader.getClassName(), null, null, classfileBuffer);
      // A null return means the transformer made no change, so the original bytes are kept.
      if (bytecode != null) {
        result = bytecode;
      }
    } catch (Exception e) {
      // A failure is logged with the class and the exception, but it is not rethrown.
      log.error("Error transforming lambda in {}", cls, e);
    }
    return result;
  }
}
