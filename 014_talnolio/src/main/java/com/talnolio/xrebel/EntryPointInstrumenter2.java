/*
 * Picks entry-point methods to instrument in non-interface classes by combining an exact
 * class-name config with any pattern-matched configs, with the exact one tried first. For each
 * declared method it walks the configs in order and instruments the method with the first entry
 * point found. That entry point is either listed under the method's name in a config's pattern map
 * or, for public methods, taken from the config's default entry. Abstract, bridge and
 * __xr__-prefixed methods are skipped, and transform returns true only if at least one method was
 * instrumented.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.common.base.Optional;
import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.Modifier;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.customprofiling.EntryPointInfos;
import com.talnolio.xrebel.profilingconf.ClassProfilingConfig;
import com.talnolio.xrebel.profilingconf.OptionalEntryPointName;
import com.talnolio.xrebel.util.filters.NamePatternMatchMap;

import java.util.List;
import java.util.Map;

public class EntryPointInstrumenter2 extends EntryPointInstrumenter {

	private final Map<String, ClassProfilingConfig> exactMatches;
	private final NamePatternMatchMap<ClassProfilingConfig> patternMatches;

	public EntryPointInstrumenter2(EntryPointInfos entryPointInfos, Map<String, ClassProfilingConfig> exactMatches, Map<String, ClassProfilingConfig> patternMatches) {
		super(entryPointInfos);
		this.exactMatches = exactMatches;
		this.patternMatches = new NamePatternMatchMap<>(patternMatches);
	}

	@Override
	public boolean transform(ClassPool pool, ClassLoader loader, CtClass ctClass) throws CannotCompileException, NotFoundException {
		if (!ctClass.isInterface()) {
			String className = ctClass.getName();
			List<ClassProfilingConfig> configs = patternMatches.getAll(className);
			ClassProfilingConfig exactConfig = exactMatches.get(className);
			if (exactConfig != null) {
				// Inserting at index 0 makes the exact-name config win when both it and a pattern
				// config yield an entry for the same method.
				configs.add(0, exactConfig);
			}
			if (configs.isEmpty()) {
				return false;
			}
			boolean transformed = false;
			for (CtMethod ctMethod : ctClass.getDeclaredMethods()) {
				for (ClassProfilingConfig config : configs) {
					// skip abstract and bridge methods
					if ((ctMethod.getModifiers() & 0x440) != 0) {
						continue;
					}
					if (isInternalMethod(ctMethod)) {
						// ignore internal methods
						continue;
					}

					Optional<OptionalEntryPointName> entryPointConfig = Optional.fromNullable(config.getPatternMap().get(ctMethod.getName()));
					if (Modifier.isPublic(ctMethod.getModifiers())) {
						entryPointConfig = entryPointConfig.or(config.defaultEntry);
					}

					if (entryPointConfig.isPresent()) {
						instrumentMethod(ctClass, ctMethod, entryPointConfig.get(), false);
						transformed = true;
						// The break stops at the first config that yields an entry, so each method
						// is instrumented at most once per transform call.
						break;
					}
				}
			}
			return transformed;
		}
		return false;
	}

	private boolean isInternalMethod(CtMethod ctMethod) {
		// hard code all special xrebel methods to ignore
		if (ctMethod.getName().startsWith("__xr__")) {
			return true;
		}
		return false;
	}

}
