/*
 * Holds a traced stack as method ids and line numbers in two parts: the first localFrameCount
 * entries of frameIds and lineNumbers, followed by every entry of the extra arrays. getLineNumbers
 * joins the two line arrays. The iterator walks the ids in that same order, resolving each through
 * MethodInfoRegistry.
 */
package com.talnolio.xrebel.traces.stack;

import com.talnolio.xrebel.sdk.protocol.internal.MethodInfo;
import com.talnolio.xrebel.traces.MethodInfoRegistry;
import com.talnolio.xrebel.sdk.request.RootMethodInfo;
import com.talnolio.xrebel.traces.StackSnapshot;

import java.util.Iterator;

/**
 * Represents the current stack snapshot while tracing.
 */
public class TracingStackSnapshot implements StackSnapshot {
  public final long[] frameIds;
  public final int[] lineNumbers;
  /**
   * Only this many leading entries of frameIds and lineNumbers count; any beyond are ignored.
   */
  public final int localFrameCount;

  public final long[] extraFrameIds;
  public final int[] extraLineNumbers;
  
  private final RootMethodInfo rootMethod;

  public TracingStackSnapshot(long[] frameIds, int[] lineNumbers, int localFrameCount, long[] extraFrameIds, int[] extraLineNumbers, RootMethodInfo rootMethod) {
    this.frameIds = frameIds;
    this.lineNumbers = lineNumbers;
    this.localFrameCount = localFrameCount;
    this.extraFrameIds = extraFrameIds;
    this.extraLineNumbers = extraLineNumbers;
    this.rootMethod = rootMethod;
  }

  @Override
  public int[] getLineNumbers() {
    // For example, localFrameCount 2, lineNumbers [10, 20, 30] and extraLineNumbers [5] give [10,
    // 20, 5].
    int[] lineNumbers = new int[totalFrameCount()];
    System.arraycopy(this.lineNumbers, 0, lineNumbers, 0, localFrameCount);
    System.arraycopy(extraLineNumbers, 0, lineNumbers, localFrameCount, extraLineNumbers.length);
    return lineNumbers;
  }

  /**
   * Returns an iterator of MethodInfos representing the same stack trace as in {@link #getLineNumbers}.
   */
  @Override
  public Iterator<MethodInfo> getMethodInfos() {
    return new Iterator<MethodInfo>() {

      private int frameIndex = 0;
      private int extraFrameIndex = 0;

      @Override
      public boolean hasNext() {
        return frameIndex < localFrameCount || extraFrameIndex < extraFrameIds.length;
      }

      public MethodInfo nextMethodInfo() {
        long frameId = nextFrameId();
        // An id of -1 stands for the root method, which is built from rootMethod rather than
        // looked up.
        if (frameId == -1) {
          return MethodInfoRegistry.fromRootMethodInfo(rootMethod); 
        } else {
          return MethodInfoRegistry.getInstance().findMethodInfo(frameId);
        }
      }

      private long nextFrameId() {
        if (frameIndex < localFrameCount) {
          return frameIds[frameIndex++];
        } else {
          return extraFrameIds[extraFrameIndex++];
        }
      }

      @Override
      public void remove() {
        throw new UnsupportedOperationException();
      }

      @Override
      public MethodInfo next() {
        return nextMethodInfo();
      }
    };
  }
  
  public int totalFrameCount() {
    // hasNext counts extra frames by extraFrameIds.length while this uses extraLineNumbers.length,
    // so the two extra arrays must be the same length.
    return localFrameCount + extraLineNumbers.length;
  }
}
