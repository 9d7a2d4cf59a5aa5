/*
 * Finds out the system properties of a java executable by running it with
 * -XshowSettings:properties -version and parsing the "key = value" lines it prints to stderr. The
 * constructor fixes the executable path and reads two facts from disk once: the file's
 * modification time and whether a j9vm folder sits next to it. Every property lookup goes through
 * evaluateSystemProperties, which merges results into one per-instance map and skips the process
 * run when all requested keys are already there. cacheJvmProperties fills that map with a longer
 * timeout, so a later getVersionProperties call can be answered without starting a process.
 */
package org.zeroturnaround.common.jvm;

import com.talnolio.javarebel.conf.RebelConf;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.common.exec.SafeExec;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class JavaExeJVM extends AbstractJavaVM {
	private static final Log log = JRebelClientAdapter.getInstance().getLogger(JavaExeJVM.class);

	/**
	 * Per-run timeout for normal lookups, read from rebel.ide.jvm_eval.timeout_seconds with a
	 * default of 3 seconds, which becomes 3000 ms on the next line.
	 */
	private static final int SYSTEM_PROP_EVAL_TIMEOUT_SECONDS = RebelConf.getInteger("rebel.ide.jvm_eval.timeout_seconds", 3);
	private static final int SYSTEM_PROP_EVAL_TIMEOUT_MS_NORMAL = (int) TimeUnit.SECONDS.toMillis(SYSTEM_PROP_EVAL_TIMEOUT_SECONDS);
	/**
	 * Fixed at 10000 ms and used only by cacheJvmProperties.
	 */
	private static final int SYSTEM_PROP_EVAL_TIMEOUT_MS_LONG = (int) TimeUnit.SECONDS.toMillis(10);

	private final String pathToJava;
	/**
	 * Holds every property read by any call on this instance and is returned itself, not copied,
	 * so callers see later additions too.
	 */
	private final Map<String, String> javaProps = new HashMap<>();
	private final long lastModified;
	private final boolean hasJ9VMFolder;

	/**
	 * Makes only the first failed evaluation log a stack trace; later failures on the same
	 * instance log just the message.
	 */
	private boolean hasLoggedStacktraceForEval = false;

	public JavaExeJVM(String pathToJavaExe) {
		this.pathToJava = getCanonicalPath(pathToJavaExe);
		long lastModified = 0;
		boolean hasJ9VMFolder = false;

		log.debug("JavaExeJVM: pathToJava={}", pathToJava);

		// A bare "java" is kept as a command name, so there is no file to stat: lastModified stays
		// 0 and the j9vm check is skipped.
		if (!"java".equals(pathToJava)) {
			File javaFile = new File(pathToJava);
			lastModified = javaFile.lastModified();

			// The j9vm folder is looked for in the same directory as the executable and feeds
			// isIBM.
			File j9vm = new File(javaFile.getParent(), "j9vm");
			hasJ9VMFolder = j9vm.exists();
		}
		this.lastModified = lastModified;
		this.hasJ9VMFolder = hasJ9VMFolder;
		log.debug("JavaExeJVM: hasJ9VMFolder={}", hasJ9VMFolder);
	}

	private static String getCanonicalPath(String pathToJava) {
		if ("java".equals(pathToJava)) {
			return "java";
		}

		try {
			// Canonicalising resolves symlinks and relative parts, so two spellings of the same
			// executable give the same path; if the IO call fails, the raw path is used.
			return new File(pathToJava).getCanonicalFile().getPath();
		} catch (IOException e) {
			log.warn(e);
			return pathToJava;
		}
	}

	@NotNull
	@Override
	public String pathToJavaExe() {
		return pathToJava;
	}

	@Override
	public long lastModified() {
		return lastModified;
	}

	@Override
	public boolean isIBM() {
		// Either the j9vm folder found at construction or the parent class's own test is enough to
		// report IBM.
		return hasJ9VMFolder || super.isIBM();
	}

	@NotNull
	@Override
	public Map<String, String> getVersionProperties() {
		return evaluateSystemProperties(JVMUtil.JVM_PROPERTIES);
	}

	@Override
	public void cacheJvmProperties() {
		log.debug("Trying to look up jvm properties with longer timeout of {} ms", SYSTEM_PROP_EVAL_TIMEOUT_MS_LONG);
		// The result is discarded; the call is made to fill javaProps with the 10 s timeout.
		evaluateSystemProperties(JVMUtil.JVM_PROPERTIES, SYSTEM_PROP_EVAL_TIMEOUT_MS_LONG);
	}

	/**
	 * Evaluates (<b>real run  - {@code java -XshowSettings:properties -version} is executed</b>) system property.<br>
	 * Note! May not include all properties depending on JVM.<br>
	 * Use {@link #getVersionProperties()} if you're evaluating only version or java vendor.
	 *
	 * @param propertyNames property names
	 * @return pairs with values of system properties (or {@code ""} if the property was not found).
	 */
	@NotNull
	public Map<String, String> evaluateSystemProperties(@NotNull List<String> propertyNames) {
		return evaluateSystemProperties(propertyNames, SYSTEM_PROP_EVAL_TIMEOUT_MS_NORMAL);
	}

	@NotNull
	public Map<String, String> evaluateSystemProperties(@NotNull List<String> propertyNames, int timeoutMs) {
		// On a cache hit no process runs. A failed run adds nothing, so the next call tries again.
		// A property the JVM did not print is stored as "", so its key counts as present and is
		// not fetched again.
		if (javaProps.keySet().containsAll(propertyNames)) {
			return javaProps;
		}

		javaProps.putAll(execJavaAndReadMap(propertyNames, timeoutMs));
		return javaProps;
	}

	private Map<String, String> getJvmSystemProperties(@NotNull List<String> propertyNames, int timeout) throws IOException {
		List<String> allArgs = Arrays.asList(pathToJava, "-XshowSettings:properties", "-version");
		log.debug("JavaExeJVM.evaluateSystemProperties command= {}", allArgs);
		log.debug("Using timeout of {} ms", timeout);

		// The process runs in the executable's own directory, or in no set directory for a bare
		// "java".
		SafeExec.ExecResult execResult = new SafeExec("UTF-8")
			.setTimeOutInMs(timeout)
			.setWorkDir(getJavaWorkDir())
			.exec(allArgs.toArray(new String[0]));

		log.info("Resolving system props finished with exitCode: {}", execResult.exitCode);

		HashMap<String, String> propertiesAndValues = new HashMap<>();
		// Each requested name starts as "", so names absent from the output still appear in the
		// result.
		for (String propertyName : propertyNames) {
			propertiesAndValues.put(propertyName, "");
		}
		// the settings are printed to stderr as "key = value" lines
		for (String line : execResult.errorOutput.split("\n")) {
			// For the line "    java.version = 17.0.2", the key is "java.version" and the value is
			// "17.0.2". A line without "=" has length 1 and is skipped, and keys that were not
			// requested are ignored.
			String[] propertKeyValue = line.split("=");
			String propertyKey = propertKeyValue[0].trim();

			if (propertKeyValue.length > 1 && propertiesAndValues.containsKey(propertyKey)) {
				propertiesAndValues.put(propertyKey, propertKeyValue[1].trim());
			}
		}

		return propertiesAndValues;
	}

	@Nullable
	private File getJavaWorkDir() {
		// there is no java dir, if java exists as variable
		if ("java".equals(pathToJava)) {
			return null;
		}

		return new File(pathToJava).getParentFile();
	}

	@NotNull
	private Map<String, String> execJavaAndReadMap(@NotNull List<String> propertyNames, int timeoutMs) {
		long startedAt = System.currentTimeMillis();
		try {
			return getJvmSystemProperties(propertyNames, timeoutMs);
		} catch (Exception e) {
			String messageFormat = "Unable to read system properties, path: `{}`, props: {}";
			if (hasLoggedStacktraceForEval) {
				log.warn(messageFormat, pathToJava, propertyNames);
			} else {
				log.warn(messageFormat, pathToJava, propertyNames, e);
				hasLoggedStacktraceForEval = true;
			}
			return Collections.emptyMap();

		} finally {
			// Runs on both success and failure, so the time spent is logged for every attempt.
			log.info("Evaluating jvm properties took {} ms", System.currentTimeMillis() - startedAt);
		}
	}
}
