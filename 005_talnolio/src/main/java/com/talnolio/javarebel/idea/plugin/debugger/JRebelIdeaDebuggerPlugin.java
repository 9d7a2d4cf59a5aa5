/*
 * Hooks the debugger integration into JDI by replacing each available VirtualMachineManager
 * singleton with a wrapped one, and can undo this later. init sets the shared Configuration first,
 * then tries two JDI implementations, skipping any whose class is absent. Each replaced field's
 * original value is kept in originalValues, so stop can write it back before stopping the
 * integration threads. stop rewinds only fields that init actually replaced.
 */
package com.talnolio.javarebel.idea.plugin.debugger;

import com.talnolio.jdi.JRWrapper;
import com.talnolio.jdi.util.Configuration;
import com.talnolio.jdi.util.DebuggerIntegration;
import com.talnolio.jrebel.idea.di.JbJdiIntegration;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import org.zeroturnaround.jrebel.client.logger.Log;

public class JRebelIdeaDebuggerPlugin {

	private static final Log log = Log.getInstance(JRebelIdeaDebuggerPlugin.class);

	/**
	 * Keyed by each replaced static field, valued by the manager it held before wrapping.
	 */
	static Map<Field, Object> originalValues = new HashMap<Field, Object>();

	public static void init() {
		Configuration.setInstance(new IdeaDebuggerIntegrationConfiguration());
		wrapJdiVmManager("com.jetbrains.jdi.VirtualMachineManagerImpl"); // JetBrains JDI
		wrapJdiVmManager("com.sun.tools.jdi.VirtualMachineManagerImpl");
	}

	public static void stop() {
		for (Map.Entry<Field, Object> entry : originalValues.entrySet()) {
			try {
				Field f = entry.getKey();
				// A failure on one field is logged, and the loop moves on to the rest.
				f.set(null, entry.getValue());
			} catch (Throwable ex) {
				log.warn("Problem while rewinding debugger component", ex);
			}
		}
		DebuggerIntegration.stopThreads();
	}

	private static void wrapJdiVmManager(String vmmClassName) {
		try {
			// Replace the JDI VirtualMachineManager singleton held in the static field "vmm" with a wrapping one
			Class<?> c = Class.forName(vmmClassName);
			Method m = c.getDeclaredMethod("virtualMachineManager");
			// The result of the static accessor is what gets wrapped and later restored.
			Object vmm = m.invoke(null);

			Field f = c.getDeclaredField("vmm");
			f.setAccessible(true);
			f.set(null, JRWrapper.wrapVirtualMachineManager(vmm));
			originalValues.put(f, vmm);

			if (vmmClassName.startsWith("com.jetbrains.jdi")) {
				// We are using JetBrains JDI and need to register instrumentation properly
				JbJdiIntegration.registerSpecializers();
			}
		} catch (ClassNotFoundException e) {
			// this JDI implementation is not present
		} catch (Throwable t) {
			log.error("Problem while initiating debugger component", t);
		}
	}

}
