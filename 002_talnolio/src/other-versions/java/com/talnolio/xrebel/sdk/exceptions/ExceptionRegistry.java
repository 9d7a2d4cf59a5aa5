/*
 * Records throwables from the application into the ThrowableData sink of the active collector
 * context. The static registerException forwards to the most recently constructed instance.
 * registerGetStackTrace marks the throwable in exceptionsInContext while reading its stack, so
 * re-entrant calls for that object are skipped. It then filters out internal, excluded and
 * stack-probing throwables, and registerWithRequest stores a tree built from the cause chain. The
 * static exceptionsAcrossContexts cache, capped at 50 entries, keeps a chain from being recorded
 * again in another context.
 */
package com.talnolio.xrebel.sdk.exceptions;

import com.talnolio.xrebel.ExclusionChecker;
import com.talnolio.xrebel.bundled.com.google.common.cache.Cache;
import com.talnolio.xrebel.bundled.com.google.common.cache.CacheBuilder;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.ThrowableStackTraceProvider;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.Sink;
import com.talnolio.xrebel.sdk.io.IOIssue;
import com.talnolio.xrebel.sdk.io.ThrowableData;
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
     * Stays null until a registry is constructed, and until then registerException does nothing.
     */
    private static ExceptionRegistry instance;

    private final ClassNameFilter knownMisusingClasses = new ClassNameFilter(
        Arrays.asList("coldfusion.debug.CFMLDebugger")
    );
    /**
     * Uses identity keys so that distinct throwables which compare equal are tracked separately.
     * The map is synchronized because registration can come from any thread.
     */
    private final Map<Throwable, Throwable> exceptionsInContext = Collections.synchronizedMap(new IdentityHashMap<Throwable, Throwable>());

    private static Cache<Throwable, Boolean> exceptionsAcrossContexts = CacheBuilder.newBuilder().maximumSize(50).build();

    public ExceptionRegistry() {
        instance = this;
    }

    public static void registerException(Throwable e) {
        if (instance != null) {
            instance.registerGetStackTrace(e);
        }
    }

    private void registerGetStackTrace(Throwable e) {
        // prevent this from recursing infinitely
        if (!exceptionsInContext.containsKey(e)) {
            exceptionsInContext.put(e, e);
            try {
                StackTraceElement[] stack = e.getStackTrace();
                if (stack != null && shouldRegisterException(e, stack)) {
                    registerWithRequest(e, stack);
                }
            } finally {
                // Removing the mark in finally keeps a failure here from leaving e marked, which
                // would block e from later registration.
                exceptionsInContext.remove(e);
            }
        }
    }

    /**
     * Call this method for libraries that will create {@link Throwable} instances
     * that won't be used as exceptions and we want to ignore them from data collection.
     */
    public StackTraceElement[] getStackTrace(Throwable e) {
        // wasThere keeps this call from removing a mark placed by an outer caller. While e is
        // marked, a nested registration of e is skipped.
        boolean wasThere = exceptionsInContext.containsKey(e);
        try {
            if (!wasThere) {
                exceptionsInContext.put(e, e);
            }
            return e.getStackTrace();
        } finally {
            if (!wasThere) {
                exceptionsInContext.remove(e);
            }
        }
    }

    private StackTraceElement[] getCurrentStack() {
        // Because Dummy is marked first, capturing this stack is never itself registered.
        return this.getStackTrace(new Dummy());
    }

    /**
     * Excluded or internal throwables are rejected. A throwable with a real cause is accepted, as
     * is a causeless throwable of a non-standard class. A causeless standard-class throwable is
     * accepted only when it matches no misuse pattern.
     */
    private boolean shouldRegisterException(Throwable e, StackTraceElement[] stack) {

        if (isInternalException(stack)) return false;

        if (stack.length > 0 && stack[0] != null) {

            if (Thread.class.getName().equals(stack[0].getClassName()) && "getStackTrace".equals(stack[0].getMethodName())) {
                return false;
            }
        }

        if (e.getCause() == null || e.getCause() == e) {
            if (isStandardException(e)) {
                if (!(isCommonMisuse(stack) || isKnownMisuse(stack))) {
                    return true;
                }
            } else {
                return true;
            }
        } else {
            return true;
        }
        return false;
    }

    private boolean isKnownMisuse(StackTraceElement[] stack) {
        if (stack.length > 0) {
            StackTraceElement e0 = stack[0];
            return e0 != null && knownMisusingClasses.matches(e0.getClassName());
        } else {
            return false;
        }
    }

    /**
     * Special handling for {@link Throwable} that are thrown only to get the stack trace.
     */
    private boolean isCommonMisuse(StackTraceElement[] realStackTrace) {

        // this is how we detect if there is a Throwable in real stack trace and one in a dummy stack trace
        // that have the same class and is thrown from very beginning of the stack trace (method call wise)
        StackTraceElement[] dummyStackTrace = getCurrentStack();
        // The dummy stack must be longer than the real one, or the alignment below has nothing
        // above the shared frames.
        if (dummyStackTrace.length <= realStackTrace.length) {
            return false;
        }

        // Aligns from the bottom: with real length 4 and dummy length 9, dummy[5] lines up with
        // real[0].
        StackTraceElement e2 = dummyStackTrace[dummyStackTrace.length - realStackTrace.length];
        StackTraceElement e1 = realStackTrace[0];

        if (e2 == null || e1 == null) return false;
        if (!inSameMethod(e2, e1)) return false;
        if (!haveSameBeginning(realStackTrace, dummyStackTrace)) return false;

        // mark this exception as a false alarm, if any of the getStackTrace() calls is inside
        // known methods or known classes
        for (int i = realStackTrace.length; i <= dummyStackTrace.length; i++) {
            StackTraceElement current = dummyStackTrace[dummyStackTrace.length - i];
            if (current != null
                && ("getStackTrace".equals(current.getMethodName())
                || "org.apache.log4j.spi.LocationInfo".equals(current.getClassName())
                || "com.talnolio.javarebel.SDKLoggerImpl".equals(current.getClassName()))) {

                return true;
            }
        }
        return false;
    }

    private boolean isInternalException(StackTraceElement[] stack) {
        if (ExclusionChecker.isExcluded()) {
            return true;
        }
        Thread currentThread = Thread.currentThread();
        if (currentThread.getName().startsWith("rebel-messaging-executor")) {
            // this is an XRebel internal call, not to be tracked
            return true;
        }
        // Only the top frame's class is checked against the internal filter.
        return stack.length > 0 ? ClassNameFilter.INTERNAL.matches(stack[0].getClassName()) : false;
    }

    private boolean isStandardException(Throwable e) {
        // Apart from the simple-name match, classes are compared exactly, so subclasses of
        // Exception or RuntimeException do not count as standard.
        return e.getClass().getSimpleName().equals("XRDummyException") ||
            "org.apache.wicket.markup.MarkupException".equals(e.getClass().getName()) ||
            e.getClass() == Throwable.class ||
            e.getClass() == Exception.class ||
            e.getClass() == RuntimeException.class;
    }

    /**
     * Compares frames from the outermost end: i=1 pairs the last elements, and trace1[0] is
     * excluded because inSameMethod checks it by file and method only. The caller ensures trace2
     * is at least as long as trace1.
     */
    private boolean haveSameBeginning(StackTraceElement[] trace1, StackTraceElement[] trace2) {

        for (int i = 1; i < trace1.length; i++) {
            StackTraceElement e2 = trace1[trace1.length - i];
            StackTraceElement e1 = trace2[trace2.length - i];

            // A null on exactly one side is a mismatch.
            if (e1 == null ^ e2 == null) {
                return false;
            }

            if (e2 != null && !e2.equals(e1)) {
                return false;
            }
        }
        return true;
    }

    private boolean inSameMethod(StackTraceElement e1, StackTraceElement e2) {
        String file1 = e1.getFileName();
        String file2 = e2.getFileName();
        String method1 = e1.getMethodName();
        String method2 = e2.getMethodName();

        boolean isInSameFile = (file1 == null && file2 == null) || (file1 != null && file1.equals(file2));
        boolean isInSameMethod = (method1 == null && method2 == null) || (method1 != null && method1.equals(method2));

        return isInSameFile && isInSameMethod;
    }

    /**
     * Stored entries that are causes of e are dropped first, so the wrapper e replaces them. Then
     * e is skipped if a stored chain already contains it or if it shares any cause with a cached
     * throwable. Returns true only when the sink accepts the new entry.
     */
    private boolean registerWithRequest(Throwable e, StackTraceElement[] stackTrace) {
        CollectorContext ctx = CurrentSinks.getAnyActiveContext();
        if (ctx != null) {
            Sink sink = ctx.getSink(ThrowableData.class);
            Collection list = sink.getUnderlyingList();

            // remove duplicate causes
            removeDuplicateCauses(e, list);

            if (isExceptionRegisteredInContext(e, list) || isAnyOfTheCausesRegisteredInCache(e, exceptionsAcrossContexts)) {
                return false;
            }

            exceptionsAcrossContexts.put(e, true);

            // Only the outermost throwable uses the given stack; each cause reads its own.
            ThrowableData throwableData = makeThrowableData(new CauseIterator(e), stackTrace);
            if (sink.add(throwableData)) {
                log.info("Registered {} in #{}", throwableData, ctx.contextId);
                return true;
            }
        }
        return false;
    }

    private boolean isExceptionRegisteredInContext(Throwable e, Collection<ThrowableData> list) {
        if (list != null) {
            for (ThrowableData throwableData : list) {
                CauseIterator causeIterator = new CauseIterator(throwableData.throwable);
                while (causeIterator.hasNext()) {
                    Throwable current = causeIterator.next();
                    if (current == e) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Recurses down the chain, so A caused by B caused by C yields ThrowableData(A,
     * ThrowableData(B, ThrowableData(C, null))). alarm is false only for exactly the IOIssue
     * class.
     */
    private ThrowableData makeThrowableData(Iterator<Throwable> throwables, StackTraceElement[] stackTrace) {
        ThrowableData cause = null;
        Throwable e = throwables.next();
        if (throwables.hasNext()) {
            cause = makeThrowableData(throwables, null);
        }
        boolean alarm = !IOIssue.class.equals(e.getClass());
        return new ThrowableData(e, cause, stackTrace == null ? getStackTrace(e) : stackTrace, alarm);
    }

    private void removeDuplicateCauses(Throwable e, Collection<ThrowableData> throwableDatas) {
        if (throwableDatas == null) {
            return;
        }
        CauseIterator causeIterator = new CauseIterator(e);
        // The first element is e itself.
        causeIterator.next(); // we don't want to remove ourselfs

        // remove duplicates
        while (causeIterator.hasNext()) {
            Throwable ex = causeIterator.next();
            for (Iterator<ThrowableData> itr = throwableDatas.iterator(); itr.hasNext();) {
                ThrowableData data = itr.next();
                if (data.throwable == ex) {
                    exceptionsAcrossContexts.a(data.throwable);
                    itr.remove();
                    // At most one stored entry is removed per cause.
                    break;
                }
            }
        }
    }

    /**
     * Compares by identity across every pair of chain members. Because both walks start with the
     * throwable itself, it is also true when e itself is cached.
     */
    private boolean isAnyOfTheCausesRegisteredInCache(Throwable e, Cache<Throwable, Boolean> cache) {
        for (Throwable cached : cache.asMap().keySet()) {
            CauseIterator causeIterator = new CauseIterator(cached);
            while (causeIterator.hasNext()) {
                Throwable registeredCause = causeIterator.next();
                CauseIterator eCauseIterator = new CauseIterator(e);
                while (eCauseIterator.hasNext()) {
                    Throwable eCause = eCauseIterator.next();
                    if (eCause == registeredCause) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

}
