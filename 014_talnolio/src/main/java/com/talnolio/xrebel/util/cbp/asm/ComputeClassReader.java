package com.talnolio.xrebel.util.cbp.asm;

import com.talnolio.xrebel.bundled.org.objectweb.asm.ClassReader;
import com.talnolio.xrebel.bundled.org.objectweb.asm.ClassVisitor;

/**
 * A {@link ClassReader} which can help to skip StackMapTable while accepting a
 * {@link ClassVisitor}, it also helps a {@link ComputeClassWriter} with some
 * Java 7 specific information.
 */
public class ComputeClassReader extends ClassReader {
  
  final private boolean skipFrames;
  final private int writerOptions;
  final private int classMajorVersion;

  public ComputeClassReader(byte[] arr, boolean skipFrames, boolean computeFrames) {
    super(arr);

    // 49 means Java 5, 50 means Java 6, 51 means Java 7, 52 means Java 8, 53 means Java 9
    int high = arr[6];
    int low = (arr[7] & 0xff);

    classMajorVersion = (high << 8) | low;

    // From version 51 on, frames are computed whenever they are skipped on reading or requested;
    // older classes get only max stack and locals computed.
    if (classMajorVersion >= 51 && (computeFrames || skipFrames)) {
      writerOptions = 2; // ClassWriter.COMPUTE_FRAMES
    } else {
      writerOptions = 1; // ClassWriter.COMPUTE_MAXS
    }

    this.skipFrames = skipFrames;
  }

  /**
   * Was this class compiled with Java 7 or later.
   */
  public boolean isJava7Class() {
    return classMajorVersion >= 51;
  }

  /**
   * Flags for the ClassWriter when computing class.
   */
  public int getWriterOptions() {
    return writerOptions;
  }

  public boolean hasFrames() {
    return (classMajorVersion >= 50) && !skipFrames;
  }

  public void accept(ClassVisitor cv) {
    // With frames skipped, the writer must compute them. Otherwise EXPAND_FRAMES hands visitors
    // uncompressed frames.
    int parsingOptions = skipFrames ? 4 /* SKIP_FRAMES */ : 8 /* EXPAND_FRAMES */;

    super.accept(cv, parsingOptions);
  }

}
