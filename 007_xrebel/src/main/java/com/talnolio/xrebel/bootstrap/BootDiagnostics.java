/*
 * Writes start-up diagnostics to the "Boot" logger. On construction it logs the local IPv4 address
 * and the sorted system properties. On request it logs the class loader chain above the system
 * loader, the VM arguments and charset failures. When the configuration's maskSecrets is set, the
 * values of the four proxy user and password properties become "*" in both the property dump and
 * the VM argument list.
 */
package com.talnolio.xrebel.bootstrap;

import com.talnolio.xrebel.ArrayListFactory;
import com.talnolio.xrebel.LocalAddresses;
import com.talnolio.xrebel.Platform;
import com.talnolio.xrebel.StringUtils;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;

import java.io.BufferedWriter;
import java.io.StringWriter;
import java.lang.management.ManagementFactory;
import java.net.Inet4Address;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class BootDiagnostics {

    private static final Logger log = LoggerFactory.getLogger("Boot");

    /**
     * Exact property names whose values are masked in the system property dump.
     */
    private static final Set<String> sensitiveKeys = new HashSet<String>(Arrays.asList(
        "http.proxyUser",
        "http.proxyPassword",
        "https.proxyUser",
        "https.proxyPassword"
    ));

    /**
     * Each sensitive key followed by "=", e.g. "http.proxyUser=", used to match VM arguments of
     * the form key=value. The static block below fills it once.
     */
    private static final List<String> sensitivePrefixes = new ArrayList<String>(sensitiveKeys.size());

    static {
        for (String sensitiveKey : sensitiveKeys) {
            sensitivePrefixes.add("" + sensitiveKey + "=");
        }
    }

    /**
     * Read once from the configuration; later changes to config.maskSecrets are not seen.
     */
    private final boolean maskSecrets;

    public BootDiagnostics(RebelConfiguration config) {
        this.maskSecrets = config.maskSecrets;

        // A failed address lookup is only logged at debug level and does not stop the constructor.
        try {
            Inet4Address localAddress = LocalAddresses.getPrimaryIpv4Address();
            log.debug("Local IP: {}", localAddress);
        } catch (Exception e) {
            log.debug("Unable to get host address:", e);
        }
        logSystemProperties();
    }

    /** Logs system properties if INFO-enabled. */
    public final void logSystemProperties() {
        // The whole dump is built in memory and written as one INFO message; nothing is done when
        // INFO is off.
        if (log.isInfoEnabled()) {
            try {
                StringWriter buffer = new StringWriter();
                BufferedWriter writer = new BufferedWriter(buffer);
                writer.write("System properties found:");
                writer.newLine();
                Map properties = System.getProperties();
                try {
                    // If the copy fails, the unsorted original map is used instead.
                    properties = new TreeMap(properties); // sort result by keys
                } catch (Exception e) {
                    log.error(null, e);
                }
                for (Map.Entry entry: (Set<Map.Entry>) properties.entrySet()) {
                    writer.write(entry.getKey() + "=");
                    // Only exact key matches are masked; every other key is written in clear.
                    if (maskSecrets && sensitiveKeys.contains(entry.getKey())) {
                        writer.write("*");
                    } else {
                        // A value that is not a String throws here. The outer catch then logs the
                        // error, and the dump is not written.
                        writer.write((String) entry.getValue());
                    }
                    writer.newLine();
                }
                writer.flush();
                log.info(buffer.getBuffer().toString());
            }
            catch (Throwable e) {
                log.error(null, e);
            }
        }
    }

    /**
     * Walks upward from the system class loader through getParent until it reaches null. For each
     * loader it logs the identity string, the toString when that differs, its URLs if it is a
     * URLClassLoader, and its parent. The queue holds at most one loader at a time, since each
     * step adds only one parent.
     */
    public void logClassLoaderHierarchy() {
        if (!log.isInfoEnabled()) {
            return;
        }
        List<ClassLoader> classLoaderQueue = new ArrayList<ClassLoader>();
        classLoaderQueue.add(ClassLoader.getSystemClassLoader());
        log.info("System class loader hierarchy:");
        while (classLoaderQueue.size() > 0) {
            ClassLoader cl = classLoaderQueue.remove(0);
            String id = Platform.identityString(cl);
            // Each part has its own catch, so a failing toString or getURLs still lets the walk go
            // on. A failure in getParent ends the walk because no parent is queued.
            try {
                try {
                    String str = cl.toString();
                    if (!str.equals(id)) {
                        log.info(id + " toString(): " + str);
                    }
                } catch (Throwable e) {
                    log.error(null, e);
                }
                try {
                    if (cl instanceof URLClassLoader) {
                        URL[] urls = ((URLClassLoader) cl).getURLs();
                        if (urls != null) {
                            log.info("", id, Arrays.asList(urls));
                        }
                    }
                } catch (Throwable e) {
                    log.error(null, e);
                }
                ClassLoader parent = cl.getParent();
                if (parent != null) {
                    classLoaderQueue.add(parent);
                    StringBuffer message = new StringBuffer(id).append(" parent: ");
                    message.append(Platform.identityString(parent));
                    log.info(message.toString());
                }
            } catch (Throwable e) {
                log.error(null, e);
            }
        }
    }

    public void logVmArguments() {
        List<String> vmArguments;
        try {
            Class clazz = Class.forName("");
            String[] vmArgv = (String[]) clazz.getDeclaredMethod("getVMArgs").invoke(null);
            vmArguments = ArrayListFactory.listOf(vmArgv);
        } catch (Exception e) {
            // fall back to the arguments reported by the runtime MXBean
            vmArguments = ManagementFactory.getRuntimeMXBean().getInputArguments();
        }

        // Masking builds a new list and leaves the original list untouched.
        if (maskSecrets) {
            vmArguments = maskVmArguments(vmArguments);
        }

        log.info("VM arguments: " + StringUtils.join(vmArguments, " "));
    }

    /**
     * Keeps the argument order. An argument that starts with a sensitive prefix is replaced by
     * that prefix plus "*", so "https.proxyPassword=x" becomes "https.proxyPassword=*". All other
     * arguments are copied as they are, and the first matching prefix wins.
     */
    private List<String> maskVmArguments(List<String> vmArguments) {
        List<String> result = new ArrayList<String>();
        for (String arg : vmArguments) {
            boolean isSensitive = false;
            for (String pref : sensitivePrefixes) {
                if (arg.startsWith(pref)) {
                    result.add(pref + "*");
                    isSensitive = true;
                    break;
                }
            }
            if (!isSensitive) {
                result.add(arg);
            }
        }
        return result;
    }

    /**
     * Logged at INFO with the stack trace; the caller carries on afterwards.
     */
    public void logCharsetFailure(Exception e) {
        log.info("Loading charsets failed with: " + e.getMessage(), e);
    }

}
