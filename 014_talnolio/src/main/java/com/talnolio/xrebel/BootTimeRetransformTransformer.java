/*
 * Runs registered bytecode processors on classes that are being retransformed, then passes the
 * result through a list of further transformers. processorsByClass maps a loaded Class to its
 * processors. Both the map and the transformer list are stored as given, so later changes the
 * caller makes to them are seen by later calls. A call produces bytes only when it concerns a
 * class being redefined that has an entry in the map. Every other call returns null, which the
 * instrumentation API takes as no change.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.cbp.BytecodeProcessor;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.security.ProtectionDomain;
import java.util.Collection;
import java.util.List;
import java.util.Map;

public class BootTimeRetransformTransformer implements ClassFileTransformer {
  private final Map<Class<?>, List<BytecodeProcessor>> processorsByClass;
  private final List<ClassFileTransformer> transformers;
  private static final Logger logger = LoggerFactory.getLogger("BootTimeRetransformTransformer");

  public BootTimeRetransformTransformer(Map<Class<?>, List<BytecodeProcessor>> processorsByClass, List<ClassFileTransformer> transformers) {
    this.processorsByClass = processorsByClass;
    this.transformers = transformers;
  }

  @Override
  public byte[] transform(ClassLoader loader, String className, Class<?> classBeingRedefined,
      ProtectionDomain protectionDomain, byte[] classfileBuffer) throws IllegalClassFormatException {
    
    // classBeingRedefined is null when a class is first loaded, so this transformer acts only when
    // an already loaded class is retransformed or redefined.
    if (classBeingRedefined != null) {   
      //this is a case where module wants to process a core classes on retransformation
      Collection<BytecodeProcessor> clas = processorsByClass.get(classBeingRedefined);
      
      //only classes with a registered processor are handled
      if (clas != null) {
        // Processors get the dotted Class name and the class's own defining loader, not the
        // slash-separated className and loader passed in. For a bootstrap class, getClassLoader
        // returns null.
        byte[] newTransformed = applyProcessors(classBeingRedefined.getName(), classBeingRedefined.getClassLoader(), classfileBuffer, clas);
        
        //then run the remaining transformers
        for (ClassFileTransformer transformer : transformers) {
          // Each transformer receives the previous output. A transformer returning null makes no
          // change, so the bytes so far are kept.
          byte[] transformed = transformer.transform(loader, className, classBeingRedefined, protectionDomain, newTransformed);
          if (transformed != null) {
            newTransformed = transformed;
          }
        }
        // Returned even when no processor or transformer changed anything; in that case it is the
        // original classfileBuffer.
        return newTransformed;
      }
    }

    return null;
  }


  /**
   * Chains processors in collection order: each gets the previous non-null output, and a null
   * return keeps the bytes and is not logged. With an empty collection the input buffer is
   * returned as is.
   */
  private static byte[] applyProcessors( String name, ClassLoader loader, byte[] classfileBuffer,
      Collection<BytecodeProcessor> processors) {
    byte[] mutated = classfileBuffer;
    for (BytecodeProcessor processor : processors) {
      byte[] newTransformed = processor.process(loader, name, mutated);
      if (newTransformed != null) {
        logger.debug("Class {} transformed by {}", name, processor);
        mutated = newTransformed;
      }
    }
    return mutated;
  }

}
