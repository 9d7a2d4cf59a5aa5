/*
 * Decides whether a throwable whose stack trace is being read should be recorded as an exception
 * in the active request context, and records it. The static registerException forwards to the most
 * recently constructed instance. registerGetStackTrace and getStackTrace share an identity map of
 * throwables currently being handled, so a nested call for the same object returns early.
 * shouldRegisterException filters out internal threads, traces topped by Thread.getStackTrace, and
 * plain throwables created only to capture or print a stack. registerWithRequest then drops
 * duplicates across the request list, the global context and a static cross-context cache before
 * adding a ThrowableData chain built from the cause chain.
 */
package com.talnolio.xrebel.sdk.exceptions;

import com.talnolio.xrebel.bundled.com.google.common.cache.Cache;
import com.talnolio.xrebel.bundled.com.google.common.cache.CacheBuilder;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.ThrowableStackTraceProvider;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.Sink;
import com.talnolio.xrebel.sdk.io.IOIssue;
import com.talnolio.xrebel.sdk.io.ThrowableData;
import com.talnolio.xrebel.sdk.logging.BugsnagThreadIdentifier;
import com.talnolio.xrebel.util.filters.ClassNameFilter;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.Map;

@Singleton
public final class ExceptionRegistry implements ThrowableStackTraceProvider {
  private static final Logger log = LoggerFactory.getLogger("Exceptions");

  /**
   * Classes known to create throwables without throwing them.
   */
  private final ClassNameFilter knownMisusingClasses = new ClassNameFilter(
      Arrays.asList(
          "coldfusion.debug.CFMLDebugger" // throwables are created to simulate getStack trace
      )
  );

  // Identity map is needed to check the first exception we've seen
  final private Map<Throwable, Throwable> exceptionsInContext =
      Collections.synchronizedMap(new IdentityHashMap<Throwable, Throwable>());

  /**
   * Static, so it is shared by every instance and context, and bounded to 50 entries. Its keys are
   * throwables already registered anywhere, and it is used to reject a new throwable whose chain
   * shares an object with any of them.
   */
  private static Cache<Throwable,Boolean> exceptionsAcrossContexts =
      CacheBuilder.newBuilder().maximumSize(50L).build();

  /**
   * Set by the constructor, so registerException does nothing until the first instance has been
   * built.
   */
  private static ExceptionRegistry instance;

  public ExceptionRegistry() {
    ExceptionRegistry.instance = this;
  }

  /**
   * Registers an exception with the currently active context, if a registry has been created.
   */
  public static void registerException(Throwable throwable) {
    if (instance != null) {
      instance.registerGetStackTrace(throwable);
    }
  }

  private void registerGetStackTrace(Throwable throwable) {
    if (exceptionsInContext.containsKey(throwable)) { // breaks infinite loops
      return;
    } else {
      // Marked before the trace is read so that a re-entrant call for the same object hits the
      // containsKey check. The finally block unmarks it even if filtering throws, so a later,
      // separate registration still works.
      exceptionsInContext.put(throwable, throwable);
      try {
        StackTraceElement[] trace = throwable.getStackTrace();
        if (trace != null && shouldRegisterException(throwable, trace)) {
          registerWithRequest(throwable, trace);
        }
      } finally {
        exceptionsInContext.remove(throwable);
      }
    }
  }

  @Override
  public StackTraceElement[] getStackTrace(Throwable throwable) {
    // True when an outer call has already marked this object. In that case this call neither marks
    // nor unmarks it, so only the outermost call clears the mark.
    boolean aboveInList = exceptionsInContext.containsKey(throwable);

    try {
      if (!aboveInList) {
        exceptionsInContext.put(throwable, throwable);
      }
      return throwable.getStackTrace();
    } finally {
      if (!aboveInList) {
        exceptionsInContext.remove(throwable);
      }
    }
  }

  private StackTraceElement[] getCurrentStack() {
    // Captures this code's own current call stack through a fresh throwable. Going through
    // getStackTrace marks it, so any registration triggered for it returns early.
    return getStackTrace(new Dummy());
  }

  /**
   * Checks run in this order: internal → false; top frame is Thread.getStackTrace → false; no
   * cause or self-cause → false only when it is a standard class and a misuse pattern matches;
   * chained → true. Example: a causeless RuntimeException created during a logging location lookup
   * is skipped, but the same exception wrapped as a cause is registered.
   */
  private boolean shouldRegisterException(Throwable throwable, StackTraceElement[] trace) {
    if (isInternalException(trace)) {
      return false;
    } else if (trace.length > 0 && trace[0] != null && Thread.class.getName().equals(trace[0].getClassName()) && "getStackTrace".equals(trace[0].getMethodName())) {
      // Skip throwables created by Thread.getStackTrace(), as
      // it makes no sense in registering where the code which obtains call stack is called from.
      return false;
    } else if (throwable.getCause() == null || throwable.getCause() == throwable) {
      // it is not a chained exception, do not register
      if (isStandardException(throwable) && (isCommonMisuse(trace) || isKnownMisuse(trace))) {
        return false;
      } else {
        return true;
      }
    } else {
      // it is a chained exception, always register
      return true;
    }
  }

  /**
   * Looks only at the top frame's class; an empty trace or a null frame gives false.
   */
  private boolean isKnownMisuse(StackTraceElement[] trace) {
    if (trace.length > 0) {
      StackTraceElement first = trace[0];
      return first != null && knownMisusingClasses.matches(first.getClassName());
    } else {
      return false;
    }
  }

  /**
   * The two stacks are aligned at the bottom. Example: trace length 3, here length 7: here[4] is
   * paired with trace[0], and haveSameBeginning compares trace[2]/here[6] and trace[1]/here[5].
   * The loop then scans here[4] down to here[0], the frames from where the throwable was made up
   * to now, looking for a stack-reading or logging frame.
   */
  private boolean isCommonMisuse(StackTraceElement[] trace) {
    StackTraceElement[] here = getCurrentStack();

    // If the current stack is not deeper than the trace, no alignment is possible and the answer
    // is false.
    if (here.length > trace.length) {
      // First let's try to find where the last stacks intersect.

      StackTraceElement intersectionHere = here[here.length - trace.length];

      StackTraceElement intersectionTrace = trace[0];

      if (intersectionHere != null && intersectionTrace != null && inSameMethod(intersectionHere, intersectionTrace) && haveSameBeginning(trace, here)) {
        // Then check if the new stack continues differently, what could imply it is an exception used for printing its stack trace...

        for (int i = trace.length; i <= here.length; i++) {
          StackTraceElement like = here[here.length - i];

          if (like != null && ("getStackTrace".equals(like.getMethodName()) || "org.apache.log4j.spi.LocationInfo".equals(like.getClassName()) || "com.talnolio.javarebel.SDKLoggerImpl".equals(like.getClassName()))) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * True on threads the identifier reports, on threads with the listed name prefixes, or when the
   * top frame's class matches ClassNameFilter.DEFAULT.
   */
  private boolean isInternalException(StackTraceElement[] trace) {
    if (BugsnagThreadIdentifier.isBugsnagThread()) {
      return true;
    }

    String currentThreadName = Thread.currentThread().getName();
    if (currentThreadName.startsWith("rebel-messaging-executor") || currentThreadName.startsWith("xrebel-")) {
      return true;
    }

    if (trace.length > 0) {
      return ClassNameFilter.DEFAULT.matches(trace[0].getClassName());
    }

    return false;
  }

  /**
   * The last three checks require the exact class, so subclasses of those types are not standard.
   * The first check compares only the simple name, so a class of that name in any package matches.
   */
  private boolean isStandardException(Throwable throwable) {
    return throwable.getClass().getSimpleName().equals("XRDummyException")
        ||
        "org.apache.wicket.markup.MarkupException".equals(throwable.getClass().getName())
        ||
        throwable.getClass() == Throwable.class
        ||
        throwable.getClass() == Exception.class
        ||
        throwable.getClass() == RuntimeException.class
    ;
  }

  /**
   * Walks from the bottom frame upward over trace1.length - 1 pairs, leaving trace1[0] to
   * inSameMethod. This needs trace2 to be at least as long as trace1. A null in the same slot of
   * both arrays counts as equal.
   */
  private boolean haveSameBeginning(StackTraceElement[] trace1, StackTraceElement[] trace2) {
    for (int i = 1; i < trace1.length; i++) {
      StackTraceElement element1 = trace1[trace1.length - i];
      StackTraceElement element2 = trace2[trace2.length - i];

      if ((element1 == null) ^ (element2 == null)) {
        return false;
      } else if (element1 != null && !element1.equals(element2)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Compares only file and method names, ignoring class and line, so two frames at different lines
   * of one method match. Two nulls count as equal.
   */
  private boolean inSameMethod(StackTraceElement ste1, StackTraceElement ste2) {
    String f1 = ste1.getFileName(), f2 = ste2.getFileName();
    String m1 = ste1.getMethodName(), m2 = ste2.getMethodName();
    return (f1 == null && f2 == null || f1 != null && f1.equals(f2)) && (m1 == null && m2 == null || m1 != null && m1.equals(m2));
  }

  /**
   * Returns true only when the sink accepts the data. Duplicate causes are removed first, so a
   * wrapper replaces the entry of its own cause. The throwable is then taken out of the global
   * context. Registration is refused if it already sits in this request's list as an entry or a
   * cause, or if it overlaps the cache.
   */
  private boolean registerWithRequest(Throwable throwable, StackTraceElement[] trace) {
    CollectorContext requestContext = CurrentSinks.getAnyActiveContext();

    if (requestContext != null) {
      Sink sink = requestContext.getSink(ThrowableData.class);

      // We do not allow *duplicate* exceptions, because otherwise for example these were nice duplicates:
      // - NoSuchMethodException("resource bundle already exists: x")
      // - IllegalStateException(NoSuchMethodException("resource bundle already exists: x"))

      Collection<ThrowableData> list = sink.getUnderlyingList();
      removeDuplicateCauses(throwable, list);
      // The exception belongs to the request context, so it is removed from the global context
      CollectorContext root = CurrentSinks.getGlobalContext();

      if (root != null && !root.equals(requestContext)) {
        removeExceptionFromContext(throwable, root.getSink(ThrowableData.class).getUnderlyingList());
      }

      if (isExceptionRegisteredInContext(throwable, list)) {
        // Already registered in context..
        return false;
      }

      if (isAnyOfTheCausesRegisteredInCache(throwable, exceptionsAcrossContexts)) {
        return false;
      }

      // Cached before the add, so the entry stays in the cache even if sink.add returns false.
      exceptionsAcrossContexts.put(throwable, true);

      // Only the outermost data gets the trace already read; nested causes are built with null and
      // read their own traces.
      ThrowableData subchainedThrowableData = makeThrowableData(new CauseIterator(throwable), trace);
      if (sink.add(subchainedThrowableData)) {
        log.info("Registered {} in #{}", subchainedThrowableData, requestContext.contextId);
        return true;
      }
    }
    return false;
  }

  /**
   * Removes the first entry holding this exact object and evicts it from the cross-context cache,
   * so the request context can register it again.
   */
  private void removeExceptionFromContext(Throwable throwable, Collection<ThrowableData> list) {
    if (list != null) {
      // Remove the data of this exception from the given context
      ThrowableData rootData = null;

      for (ThrowableData data : list) {
        if (throwable == data.throwable) {
          rootData = data;
          break;
        }
      }

      if (list.remove(rootData)) {
        exceptionsAcrossContexts.invalidate(rootData.throwable);
      }
    }
  }

  /**
   * An identity match anywhere in an entry's chain counts, so a throwable already recorded as
   * another entry's cause is treated as registered.
   */
  private boolean isExceptionRegisteredInContext(Throwable exception, Collection<ThrowableData> list) {
    if (list != null) {
      for (ThrowableData registeredData : list) {
        for (CauseIterator existing = new CauseIterator(registeredData.throwable); existing.hasNext(); ) {
          if (existing.next() == exception) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * Recursively consumes the iterator: the first throwable becomes the outer data and the
   * remaining ones become its nested cause. For a chain A→B→C the result is A(cause B(cause C)),
   * and only A uses the given trace.
   */
  private ThrowableData makeThrowableData(final Iterator<Throwable> i, StackTraceElement[] trace) {
    ThrowableData cause = null;
    Throwable throwable = i.next();

    if (i.hasNext()) {
      cause = makeThrowableData(i, null);
    }

    // Exact-class check; the final constructor flag is false only for IOIssue itself.
    boolean probablyIncludesExceptionInMessage = IOIssue.class.equals(throwable.getClass());
    return new ThrowableData(throwable, cause, trace == null ? getStackTrace(throwable) : trace, !probablyIncludesExceptionInMessage);
  }

  /**
   * For each cause after the throwable itself, removes at most one list entry holding that exact
   * object and evicts it from the cache. Example: an IllegalStateException wrapping an already
   * listed NoSuchMethodException removes that entry, so only the wrapper remains.
   */
  private void removeDuplicateCauses(Throwable throwable, Collection<ThrowableData> list) {
    if (list == null) {
      return;
    }

    CauseIterator list2 = new CauseIterator(throwable);

    // Skip the exception itself
    list2.next();

    while (list2.hasNext()) {
      Throwable cause = list2.next();

      for (Iterator<ThrowableData> existingIt = list.iterator(); existingIt.hasNext(); ) {
        ThrowableData td = existingIt.next();

        if (td.throwable == cause) {
          exceptionsAcrossContexts.invalidate(td.throwable);
          existingIt.remove();
          break;
        }
      }
    }
  }

  /**
   * Compares every object in each cached chain by identity with every object in the new chain.
   * Example: the cache holds X(cause Y) and the new throwable is Z(cause Y); they share Y, so the
   * result is true.
   */
  private boolean isAnyOfTheCausesRegisteredInCache(Throwable exception, Cache<Throwable,Boolean> cache) {
    for (Throwable registered : cache.asMap().keySet()) {
      for (CauseIterator existing = new CauseIterator(registered); existing.hasNext(); ) {
        Throwable registeredCause = existing.next();

        for (CauseIterator newCause = new CauseIterator(exception); newCause.hasNext(); ) {
          if (newCause.next() == registeredCause) {
            return true;
          }
        }
      }
    }
    return false;
  }
}
