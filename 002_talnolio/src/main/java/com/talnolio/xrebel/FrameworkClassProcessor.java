/*
 * Looks at each class name passed through bytecode processing and, when the name matches a known
 * logging framework, records that framework with the detector. The method returns null on every
 * path.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.cbp.ClassBytecodeProcessor;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;

public class FrameworkClassProcessor implements ClassBytecodeProcessor {
  private static final Logger log = LoggerFactory.getLogger("DetectFramework");

  private final FrameworkDetector detector;

  public FrameworkClassProcessor(FrameworkDetector detector) {
    this.detector = detector;
  }

  @Override
  public byte[] process(ClassLoader loader, String clazz, byte[] existingBytes) {
    if (clazz == null) return null;

    // Converts internal names such as org/slf4j/LoggerFactory to dotted form for the prefix
    // lookup.
    String className = clazz.replace('/', '.');
    String framework = LoggingFrameworkNames.frameworkFor(className);
    if (framework != null) {
      try {
        detector.recordFramework(framework);
      } catch (Exception ex) {
        log.warn("Unable to process class {} because of {}", className, ex);
      }
    }
    return null;
  }

}
