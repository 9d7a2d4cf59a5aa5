/*
 * Records thrown exceptions with the active collector context after stripping internal frames from
 * their stack traces and from those of their causes. Both registerException entry points pass
 * through registerGetStackTrace, which guards against re-entry per thread, checks
 * shouldRegisterException, filters the frames and hands off to registerWithRequest. Duplicates are
 * caught by searching cause chains in the context's raw collection and in a static bounded cache
 * that all instances share across contexts. getStackTrace marks a throwable in the same per-thread
 * map, so a registration of that throwable on that thread while its trace is being read returns
 * early.
 */
package com.talnolio.xrebel.exceptions.sdk;

import com.talnolio.xrebel.bundled.com.google.common.base.Optional;
import com.talnolio.xrebel.bundled.com.google.common.cache.Cache;
import com.talnolio.xrebel.bundled.com.google.common.cache.CacheBuilder;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.sdk.exceptions.CauseIterator;
import com.talnolio.xrebel.logging.sdk.BugsnagThreadIdentifier;
import com.talnolio.xrebel.logging.sdk.ThrowableStackTraceProvider;
import com.talnolio.xrebel.sdk.collectors.Collector;
import com.talnolio.xrebel.sdk.collectors.CollectorContext;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.io.IOIssue;
import com.talnolio.xrebel.sdk.io.ThrowableData;
import com.talnolio.xrebel.stats.ExceptionsReporting;
import com.talnolio.xrebel.util.filters.ClassNameFilter;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

@Singleton
public final class ExceptionRegistry implements ThrowableStackTraceProvider {

	private static final Logger log                    = LoggerFactory.getLogger("Exceptions");

	private final ExceptionsReporting exceptionsReporting;

	/**
	 * Matched only against the top frame's class name, in isKnownMisuse.
	 */
	private final ClassNameFilter knownMisusingClasses = new ClassNameFilter(Collections.singletonList("coldfusion.debug.CFMLDebugger"));

	/**
	 * Per-thread set of throwables being registered or having their trace read; each key maps to
	 * itself. Identity comparison keeps distinct throwables with overriding equals apart.
	 */
	private final ThreadLocal<Map<Throwable, Throwable>> exceptionsInContext = new ThreadLocal<Map<Throwable, Throwable>>() {
		@Override protected Map<Throwable, Throwable> initialValue() {
			return new IdentityHashMap<Throwable, Throwable>();
		}
	};

	/**
	 * Static, so every instance and thread shares it. Every access in this class runs inside
	 * registerWithRequest's synchronized block on this object. Holding at most 50 entries means
	 * cross-context duplicate detection only sees recently registered throwables.
	 */
	private static final Cache<Throwable, Boolean> exceptionsAcrossContexts =
			CacheBuilder.newBuilder()
			.maximumSize(50)
			.build();

	@Inject
	public ExceptionRegistry(Optional<ExceptionsReporting> exceptionsReporting) {
		// A null value means recordException is skipped during registration.
		this.exceptionsReporting = exceptionsReporting.orNull();
	}

	public void registerException(Throwable e) {
		// Reads the trace via getStackTrace so e is marked while its trace is fetched; the
		// filtered result is discarded.
		registerGetStackTrace(e, getStackTrace(e));
	}

	public StackTraceElement[] registerException(Throwable e, StackTraceElement[] stackTrace) {
		return registerGetStackTrace(e, stackTrace);
	}

	private StackTraceElement[] registerGetStackTrace(Throwable e, StackTraceElement[] stackTrace) {
		// the given stack trace is returned unless it gets filtered
		StackTraceElement[] result = stackTrace;

		// Returning early when e is already marked on this thread stops recursion, for example
		// when reading e's trace leads back into registration of e.
		Map<Throwable, Throwable> processed = exceptionsInContext.get();
		if (processed.containsKey(e)) {
			// we do not re-register exception when it is currently being processed.
			return result;
		}
		processed.put(e, e);
		try {
			// filter the stack trace and register the exception if it qualifies
			if (stackTrace != null && shouldRegisterException(e, stackTrace)) {
				// Writes the filtered trace back into e, so later readers of e also get the
				// trimmed frames.
				result = filterStackTrace(stackTrace);
				e.setStackTrace(result);
				filterCause(e);
				registerWithRequest(e, result);
			}
			return result;
		} finally {
			// Unmarking in finally keeps a failed registration from suppressing later ones for e
			// on this thread.
			processed.remove(e);
		}
	}

	private StackTraceElement[] filterStackTrace(StackTraceElement[] stackTrace) {
		List<StackTraceElement> stack = new ArrayList<StackTraceElement>();
		for (int i = 0; i < stackTrace.length; i++) {
			StackTraceElement ste = stackTrace[i];
			if (isBlacklistedClassName(ste.getClassName())) {
				continue;
			}
			if (isBlacklistedMethodName(ste.getMethodName())) {
				continue;
			}
			// The previous-frame check uses the unfiltered array, so it still sees the dropped
			// frame.
			if (!hasLineNumber(ste) && isPreviousMethodBlacklisted(stackTrace, i)) {
				ste = copyLineNumber(stackTrace, i);
			}
			stack.add(ste);
		}

		return stack.toArray(new StackTraceElement[0]);
	}

	@Override
	public StackTraceElement[] getStackTrace(Throwable t) {
		Map<Throwable, Throwable> map = exceptionsInContext.get();
		boolean wasProcessed = map.containsKey(t);
		try {
			if (!wasProcessed) {
				map.put(t, t);
			}
			return t.getStackTrace();
		} finally {
			if (!wasProcessed) {
				map.remove(t);
			}
		}
	}

	private StackTraceElement[] getCurrentStack() {
		// Passing a freshly created throwable through getStackTrace yields the calling thread's
		// current stack.
		return getStackTrace(new Dummy());
	}

	private void filterCause(Throwable e) {
		// The iterator yields e first and then its causes, so e's already filtered trace is
		// filtered again along with each cause's trace.
		CauseIterator causeIterator = new CauseIterator(e);
		while (causeIterator.hasNext()) {
			Throwable t = causeIterator.next();
			t.setStackTrace(filterStackTrace(getStackTrace(t)));
		}
	}

	private boolean shouldRegisterException(Throwable e, StackTraceElement[] stackTrace) {
		// Order matters: internal threads and frames are rejected first, exceptions with a cause
		// or of a non-plain class are accepted next, and only the rest face the misuse checks.
		if (isInternalException(stackTrace)) {
			return false;
		}
		// do not register explicit calls to getStackTrace() method
		// e.g. log.error("Stacktrace printed to logging", new Throwable());
		if (stackTrace.length > 0 && stackTrace[0] != null) {
			if (Thread.class.getName().equals(stackTrace[0].getClassName()) && "getStackTrace".equals(stackTrace[0].getMethodName())) {
				return false;
			}
		}

		// exceptions with a real cause or of a non-standard class are always registered
		if ((e.getCause() != null && e.getCause() != e) || !isStandardException(e)) {
			return true;
		}
		// avoid registering common-misuse/known-misuse exceptions (happens in logging frameworks)
		if (isCommonMisuse(stackTrace) || isKnownMisuse(stackTrace)) {
			return false;
		}
		return true;
	}

	private boolean isKnownMisuse(StackTraceElement[] stackTrace) {
		if (stackTrace.length > 0) {
			StackTraceElement ste = stackTrace[0];
			return ste != null && knownMisusingClasses.matches(ste.getClassName());
		}
		return false;
	}

	private boolean isCommonMisuse(StackTraceElement[] stackTrace) {
		if (stackTrace.length == 0) {
			return false;
		}

		// Aligns both traces at the bottom: with an exception trace of length 3 and a current
		// stack of length 6, stack[3] lines up with stackTrace[0].
		StackTraceElement[] stack = getCurrentStack();
		// The current stack must be strictly deeper than the exception trace, or no code can still
		// be running below the point where the exception was created.
		if (stack.length <= stackTrace.length) {
			return false;
		}

		StackTraceElement ste1 = stack[stack.length - stackTrace.length];
		StackTraceElement ste2 = stackTrace[0];

		if (ste1 == null || ste2 == null) {
			return false;
		}
		// The top frames may differ in line number, so only file and method are compared there,
		// while the outer frames must match exactly.
		if (!inSameMethod(ste1, ste2) || !haveSameBeginning(stackTrace, stack)) {
			return false;
		}

		// Scans from the aligned frame toward the top of the current stack. In the 3-versus-6
		// example it visits stack[3], stack[2], stack[1] and stack[0].
		for (int i = stackTrace.length; i <= stack.length; i++) {
			// search the current stack for frames that capture stack traces for logging:
			// getStackTrace() calls, org.apache.log4j.spi.LocationInfo or
			// com.talnolio.javarebel.SDKLoggerImpl.
			StackTraceElement ste = stack[stack.length - i];
			if (ste == null) {
				continue;
			}
			if ("getStackTrace".equals(ste.getMethodName())
					|| "org.apache.log4j.spi.LocationInfo".equals(ste.getClassName())
					|| "com.talnolio.javarebel.SDKLoggerImpl".equals(ste.getClassName())) {
				return true;
			}
		}
		return false;
	}

	private boolean isInternalException(StackTraceElement[] stackTrace) {
		// exceptions in the error reporting thread are internal
		if (BugsnagThreadIdentifier.isBugsnagThread()) {
			return true;
		}
		// internal thread names start with "xrebel-" or "rebel-"
		String threadName = Thread.currentThread().getName();
		if (threadName.startsWith("xrebel-") || threadName.startsWith("rebel-")) {
			return true;
		}
		// exceptions thrown from internal classes are filtered out
		if (stackTrace.length > 0) {
			return isBlacklistedClassName(stackTrace[0].getClassName());
		}
		return false;
	}

	private boolean isStandardException(Throwable e) {
		// The first name is compared by simple name, so any package matches. The last three need
		// an exact class, so their subclasses are not standard.
		return e.getClass().getSimpleName().equals("XRDummyException")
			|| "org.apache.wicket.markup.MarkupException".equals(e.getClass().getName())
			|| e.getClass() == Throwable.class
			|| e.getClass() == Exception.class
			|| e.getClass() == RuntimeException.class;
	}

	private boolean haveSameBeginning(StackTraceElement[] st1, StackTraceElement[] st2) {
		// Compares the outermost length-1 frames of st1, counting from the end. The top frame is
		// left to inSameMethod. The caller ensures st2 is longer, so the indices stay in range.
		for (int i = 1; i < st1.length; i++) {
			StackTraceElement ste1 = st1[st1.length - i];
			StackTraceElement ste2 = st2[st2.length - i];
			// The XOR rejects the case where exactly one frame is null.
			if ((ste1 == null ^ ste2 == null) || (ste1 != null && !ste1.equals(ste2))) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Best effort to determine whether 2 stack trace element are from the same
	 * method.
	 */
	private boolean inSameMethod(StackTraceElement ste1, StackTraceElement ste2) {
		String file1 = ste1.getFileName();
		String file2 = ste2.getFileName();

		String method1 = ste1.getMethodName();
		String method2 = ste2.getMethodName();

		// Line numbers are ignored, and two null file names or two null method names count as
		// equal.
		return ((file1 == null && file2 == null) || (file1 != null && file1.equals(file2))) // same file name
			&& ((method1 == null && method2 == null) || (method1 != null && method1.equals(method2))); // same method name
	}

	private boolean registerWithRequest(Throwable e, StackTraceElement[] stackTrace) {
		// Returns true only when the data was actually added to the collector.
		CollectorContext current = CurrentSinks.getAnyActiveContext();
		if (current == null) {
			return false;
		}
		Collector<ThrowableData> exceptions0 = current.getCollectorOrDefault(ThrowableData.class);
		Collection<ThrowableData> contextExceptions = null;
		// Only a raw collector exposes its collection. Otherwise contextExceptions stays null and
		// the in-context duplicate checks are skipped.
		if (exceptions0 instanceof Collector.RawCollector<?>) {
			@SuppressWarnings("unchecked")
			final Collector.RawCollector<ThrowableData> collector = (Collector.RawCollector<ThrowableData>) exceptions0;
			contextExceptions = collector.getRawCollection();
		}

		// Locking the shared cache makes the removals, the duplicate checks and the insertion one
		// step for all threads that use this lock.
		synchronized (exceptionsAcrossContexts) {
			// drop the causes of this exception that were already registered in the context
			removeDuplicateCauses(e, contextExceptions);
			CollectorContext global = CurrentSinks.getGlobalContext();
			// Removing e from a separate global context also evicts it from the cache, so the
			// cache check below does not reject it and e moves to the current context.
			if (global != null && !global.equals(current)) {
				Collector<ThrowableData> exceptions1 = global.getCollectorOrDefault(ThrowableData.class);
				if (exceptions1 instanceof Collector.RawCollector<?>) {
					@SuppressWarnings("unchecked")
					final Collector.RawCollector<ThrowableData> collector = (Collector.RawCollector<ThrowableData>) exceptions1;
					removeExceptionFromContext(e, collector.getRawCollection());
				}
			}
			// Re-registering the same throwable is rejected, because the iteration over a cached
			// throwable yields the throwable itself.
			if (isExceptionRegisteredInContext(e, contextExceptions) ||
				isAnyOfTheCausesRegisteredInCache(e, exceptionsAcrossContexts)) {
				return false;
			}
			if (exceptionsReporting != null) {
				exceptionsReporting.recordException();
			}
			// remember the exception across contexts
			exceptionsAcrossContexts.put(e, true);
			ThrowableData throwableData = makeThrowableData(new CauseIterator(e), stackTrace);
			if (exceptions0.add(throwableData)) {
				log.info("Registered {} in #{}", throwableData, current.contextId);
				return true;
			}
			return false;
		}
	}

	// Helpers

	private static boolean isBlacklistedClassName(String className) {
		return ClassNameFilter.ztInternalBlacklist.matches(className);
	}

	private static boolean isBlacklistedMethodName(String methodName) {
		// A null method name is never blacklisted.
		return methodName != null && (methodName.startsWith("_xr_") || methodName.startsWith("__xr_"));
	}

	private void removeExceptionFromContext(Throwable e, Collection<ThrowableData> contextExceptions) {
		if (contextExceptions == null) {
			return;
		}
		ThrowableData remove = null;
		// Matching is by identity. Only the first matching entry is removed and evicted from the
		// cache.
		for (ThrowableData contextException : contextExceptions) {
			if (e == contextException.throwable) {
				remove = contextException;
				break;
			}
		}
		if (contextExceptions.remove(remove)) {
			exceptionsAcrossContexts.invalidate(remove.throwable);
		}
	}

	private boolean isExceptionRegisteredInContext(Throwable e, Collection<ThrowableData> contextExceptions) {
		if (contextExceptions != null) {
			for (ThrowableData contextException : contextExceptions) {
				// The entry's own throwable is checked too, since the iterator yields it first.
				CauseIterator causeIterator = new CauseIterator(contextException.throwable);
				while (causeIterator.hasNext()) {
					Throwable t = causeIterator.next();
					if (t == e) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private ThrowableData makeThrowableData(Iterator<Throwable> causeIterator, StackTraceElement[] stackTrace) {
		ThrowableData cause = null;
		// Builds the innermost cause first. For a chain A→B→C, C and B use their own traces, and
		// only A gets the filtered stackTrace passed in. Causes get null, so they fall back to
		// getStackTrace.
		Throwable t = causeIterator.next();
		if (causeIterator.hasNext()) {
			cause = makeThrowableData(causeIterator, null);
		}
		// Only the exact IOIssue class turns off sending the cause line number.
		boolean sendCauseLineNumber = !IOIssue.class.equals(t.getClass());
		return new ThrowableData(t, cause, stackTrace == null ? getStackTrace(t) : stackTrace, sendCauseLineNumber);
	}

	private void removeDuplicateCauses(Throwable e, Collection<ThrowableData> contextExceptions) {
		if (contextExceptions == null) {
			// exceptions collector from context is not a raw collector so we cannot
			// get underlying collection and do duplicate match search.
			return;
		}
		CauseIterator causeIterator = new CauseIterator(e);
		// skip the exception itself, only its causes are searched
		causeIterator.next();
		while (causeIterator.hasNext()) {
			Throwable t = causeIterator.next();
			for (Iterator<ThrowableData> iterator = contextExceptions.iterator(); iterator.hasNext();) {
				ThrowableData exc = iterator.next();
				if (exc.throwable == t) {
					// remove data from context - match found
					exceptionsAcrossContexts.invalidate(exc.throwable);
					iterator.remove();
					break;
				}
			}
		}
	}

	private boolean isAnyOfTheCausesRegisteredInCache(Throwable e, Cache<Throwable, Boolean> exceptions) {
		// Cost is roughly the cache size times both chain lengths; the cache bound of 50 limits
		// the outer loop.
		for (Throwable t : exceptions.asMap().keySet()) {
			CauseIterator causeIterator = new CauseIterator(t);
			while (causeIterator.hasNext()) {
				Throwable tt = causeIterator.next();

				CauseIterator causeIterator0 = new CauseIterator(e);
				while (causeIterator0.hasNext()) {
					if (causeIterator0.next() == tt) {
						return true;
					}
				}
			}
		}
		return false;
	}

	private boolean hasLineNumber(StackTraceElement ste) {
		return ste.getLineNumber() >= 0;
	}

	private boolean isPreviousMethodBlacklisted(StackTraceElement[] stackTrace, int index) {
		// The first frame has no predecessor, so it never takes a line number.
		if (stackTrace.length > index && index > 0) {
			return isBlacklistedMethodName(stackTrace[index - 1].getMethodName());
		}
		return false;
	}

	private StackTraceElement copyLineNumber(StackTraceElement[] stackTrace, int index) {
		try {
			// Writes the private lineNumber field by reflection, changing the element in place, so
			// the original array sees the change too. If that fails, the error is logged and the
			// element is returned unchanged.
			final Field f = stackTrace[index].getClass().getDeclaredField("lineNumber");
			f.setAccessible(true);
			f.setInt(stackTrace[index], stackTrace[index - 1].getLineNumber());
		} catch (Exception e) {
			log.error("Failed to copy stacktrace line number from {} to {}",
			          stackTrace[index - 1], stackTrace[index]);
		}
		return stackTrace[index];
	}

}
