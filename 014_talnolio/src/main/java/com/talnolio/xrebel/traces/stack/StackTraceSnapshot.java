/*
 * Captures a thread's stack trace as a list of frames, dropping the frames at the top that
 * isXRebelFrame matches and any blacklisted frame below them. The list is stored outermost call
 * first. getLineNumbers and getMethodInfos both read it in that order, so their results line up
 * index by index.
 */
package com.talnolio.xrebel.traces.stack;

import com.talnolio.xrebel.ListFactory;
import com.talnolio.xrebel.sdk.protocol.internal.MethodInfo;
import com.talnolio.xrebel.traces.StackSnapshot;
import com.talnolio.xrebel.util.filters.ClassNameFilter;

import java.util.Iterator;
import java.util.List;

public class StackTraceSnapshot implements StackSnapshot {

  private final List<StackTraceElement> frames;

  public StackTraceSnapshot(StackTraceElement[] stackTrace) {
    // Index 0 is the innermost call, so this counts the leading frames of the capture path itself,
    // such as the getStackTrace call.
    int commonFrames = 0;
    StackTraceElement peek = stackTrace[commonFrames];
    while (isXRebelFrame(peek)) {
      commonFrames++;
      peek = stackTrace[commonFrames];
    }
    frames = ListFactory.newArrayList();
    // Walking from the end reverses the trace, so [getStackTrace, b, a, main] with one skipped
    // frame is stored as [main, a, b].
    for (int i = stackTrace.length - 1; i >= commonFrames; i--) {
      if (!isBlacklisted(stackTrace[i])) {
        frames.add(stackTrace[i]);
      }
    }
  }

  /**
   * Unlike isXRebelFrame, this check applies at every remaining depth, not only at the top.
   */
  private boolean isBlacklisted(StackTraceElement sde) {
    return ClassNameFilter.ztInternalBlacklist.matches(sde.getClassName()) || sde.getMethodName().startsWith("__xr_");
  }

  private boolean isXRebelFrame(StackTraceElement sde) {
    return sde.getClassName().startsWith("com.talnolio.xrebel") || sde.getMethodName().equals("getStackTrace") ||
        (sde.getClassName().equals("java.lang.Thread") && sde.getMethodName().equals("getStackTraceImpl")) || sde.getMethodName().startsWith("__xr_") ||
        "XRebel".equals(sde.getFileName());
  }

  @Override
  public int[] getLineNumbers() {
    int[] arr = new int[frames.size()];
    // frames is stored outermost first, and this keeps that order to match getMethodInfos. For example,
    // with frames [main, a, b] the result is [line(main), line(a), line(b)].
    for (int i = frames.size() - 1; i >= 0; i--) {
      arr[i] = frames.get(i).getLineNumber();
    }
    return arr;
  }

  @Override
  public Iterator<MethodInfo> getMethodInfos() {
    return new Iterator<MethodInfo>() {

      int index = 0;

      @Override
      public boolean hasNext() {
        return index < frames.size();
      }

      public MethodInfo nextMethodInfo() {
        final StackTraceElement frame = frames.get(index++);
        String packageName, className;
        // Splits at the last dot, so "java.util.Map$Entry" gives package "java.util" and class
        // "Map$Entry"; with no dot the package is null.
        int separator = frame.getClassName().lastIndexOf(".");
        packageName = separator > 0 ? frame.getClassName().substring(0, separator) : null;
        className = separator > 0 ? frame.getClassName().substring(separator + 1) : frame.getClassName();
        return new MethodInfo(0, packageName, className, frame.getMethodName(), frame.getFileName());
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

}
