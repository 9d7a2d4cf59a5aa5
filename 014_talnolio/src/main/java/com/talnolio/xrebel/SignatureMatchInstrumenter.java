package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.common.base.Optional;
import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.customprofiling.EntryPointInfos;
import com.talnolio.xrebel.profilingconf.ClassProfilingConfig;
import com.talnolio.xrebel.profilingconf.OptionalEntryPointName;

import java.util.Set;

/**
 * Instruments methods of the classes that extend or implement one configured class whose name and
 * parameter descriptor appear in the signature set cached for it for the calling loader or one of
 * its parents; the configured class itself is left to EntryPointInstrumenter2, so it is not
 * wrapped twice.
 */
public class SignatureMatchInstrumenter extends EntryPointInstrumenter {

	private final String className;
	private final ClassSignatureCache signatureCache;
	private final ClassProfilingConfig entryPointConfig;

	public SignatureMatchInstrumenter(EntryPointInfos entryPointInfos, String className, ClassProfilingConfig entryPointConfig, ClassSignatureCache signatureCache) {
		super(entryPointInfos);
		// The cache is keyed by internal names, so dots become slashes, for example a.b.C becomes
		// a/b/C.
		this.className = className.replace('.', '/');
		this.entryPointConfig = entryPointConfig;
		this.signatureCache = signatureCache;
	}

	@Override
	public boolean transform(ClassPool pool, ClassLoader loader, CtClass ctClass) throws CannotCompileException, NotFoundException {
		if (!ctClass.isInterface() && !ctClass.getName().replace('.', '/').equals(className)) {
			Set<MethodSignature> candidateSignatures = signatureCache.findSignatures(loader, className);
			// Null means no loader in the chain has signatures for this class, so nothing is
			// instrumented.
			if (candidateSignatures == null) {
				return false;
			}

			boolean transformed = false;
			for (CtMethod ctMethod : ctClass.getDeclaredMethods()) {
				// skip abstract, bridge, static and private methods
				if ((ctMethod.getModifiers() & 0x44a) != 0) {
					continue;
				}

				// Unlike EntryPointInstrumenter2, the default entry applies here without any
				// public check, because private methods are already skipped.
				Optional<OptionalEntryPointName> entryPointConfig = Optional.fromNullable(this.entryPointConfig.getPatternMap().get(ctMethod.getName())).or(this.entryPointConfig.defaultEntry);
				if (!entryPointConfig.isPresent()) {
					continue;
				}
				// MethodSignature drops the return type, so a method whose return type differs but
				// whose parameters match still counts as a hit.
				if(candidateSignatures.contains(new MethodSignature(ctMethod.getName(), ctMethod.getSignature()))) {
					instrumentMethod(ctClass, ctMethod, entryPointConfig.get(), true);
					transformed = true;
				}
			}
			return transformed;
		}
		return false;
	}

}
