package com.talnolio.xrebel.reqint.grizzly;

import com.talnolio.xrebel.cbp.BytecodeProcessor;
import com.talnolio.xrebel.reqint.sdk.grizzly.GrizzlyContext;

/**
 * Bytecode hook that turns off the Grizzly integration when a GlassFish class is loaded.
 */
public class GlassfishDetectionCBP implements BytecodeProcessor {

  
  @Override
  public byte[] process(ClassLoader loader, String className, byte[] classfileBuffer) {
    // Loading this class means GlassFish is running: disable the Grizzly integration, leave bytecode unchanged
    GrizzlyContext.disable();  
    // Returning null leaves the class bytes unchanged; the hook is used only for its side effect.
    return null;
  }

}
