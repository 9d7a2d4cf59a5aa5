/*
 * Routes proxy checks and proxy credential reads, writes, removals and prompts to one of two IDE
 * APIs, chosen on each call by IntellijVersionUtil.isNewerThan against INTELLIJ_242_0. The newer
 * branch reaches ProxyUtils and the Kotlin companion singletons of ProxyCredentialStore and
 * ProxyAuthentication, and converts between Credentials and PasswordAuthentication. The older
 * branch calls the same-named methods on the HttpConfigurable singleton. Every IDE class is looked
 * up by name and called through reflection, and any ReflectiveOperationException is logged and
 * rethrown as an unchecked RuntimeException. No state is kept between calls, so each call repeats
 * the lookups.
 */
package com.talnolio.javarebel.idea.plugin.settings;

import com.intellij.credentialStore.Credentials;
import com.intellij.util.proxy.CommonProxy;
import com.talnolio.javarebel.idea.plugin.deprecation.NeededUntil;
import com.talnolio.javarebel.idea.plugin.deprecation.TestedIntelliJVersions;
import com.talnolio.javarebel.idea.plugin.util.IntellijVersionUtil;

import java.lang.reflect.Method;
import java.net.PasswordAuthentication;
import java.net.Proxy;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.zeroturnaround.jrebel.client.logger.Log;

@NeededUntil(version = TestedIntelliJVersions.IJ_2024_1, comment = "Use the new APIs directly after dropping support for IJ 2024.1")
public class HttpConfigurableCompatibility {

    private static final Log log = Log.getInstance(HttpConfigurableCompatibility.class);
    /**
     * Version boundary compared with the running IDE; the newer APIs are used only when
     * isNewerThan reports the IDE as newer than this value.
     */
    private static final String INTELLIJ_242_0 = "242.0.0";

    public static boolean isRealProxy(@NotNull Proxy proxy) {
        try {
            if (IntellijVersionUtil.isNewerThan(INTELLIJ_242_0)) {
                // Both branches call a static isRealProxy, hence the null receiver; the cast
                // unboxes the returned Boolean.
                return (boolean) getMethod(Class.forName("com.intellij.util.net.ProxyUtils"), "isRealProxy", Proxy.class).invoke(null, proxy);
            } else {
                return (boolean) getMethod(getHttpConfigurableClass(), "isRealProxy", Proxy.class).invoke(null, proxy);
            }
        } catch (ReflectiveOperationException e) {
            log.error("Cannot determine if proxy is real", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Class.getMethod finds only public methods, inherited ones included, so a non-public or
     * misspelled target surfaces as NoSuchMethodException, which the public callers wrap.
     */
    private static Method getMethod(Class<?> klass, String methodName, Class<?>... parameterTypes)
            throws ReflectiveOperationException {
        var method = klass.getMethod(methodName, parameterTypes);
        method.setAccessible(true);
        return method;
    }

    private static Class<?> getHttpConfigurableClass() throws ClassNotFoundException {
        return Class.forName("com.intellij.util.net.HttpConfigurable");
    }

    /**
     * Calls a public static no-argument getInstance on the class, with null as the receiver.
     */
    private static Object getInstance(Class<?> clazz) throws ReflectiveOperationException {
        return getMethod(clazz, "getInstance").invoke(null);
    }

    /**
     * Kotlin keeps a companion object in a public static field named Companion, so getInstance is
     * invoked on that object rather than statically, as in
     * ProxyCredentialStore.Companion.getInstance().
     */
    private static Object getProxyCredentialStore() throws ReflectiveOperationException {
        var proxyCredentialStoreClass = Class.forName("com.intellij.util.net.ProxyCredentialStore");
        var proxyCredentialStoreCompanion = proxyCredentialStoreClass.getField("Companion").get(null);
        return getMethod(proxyCredentialStoreCompanion.getClass(), "getInstance")
                .invoke(proxyCredentialStoreCompanion);
    }

    public static PasswordAuthentication getGenericPassword(@NotNull String host, int port) {
        try {
            if (IntellijVersionUtil.isNewerThan(INTELLIJ_242_0)) {
                var proxyCredentialStore = getProxyCredentialStore();
                var credentials = (Credentials) getMethod(proxyCredentialStore.getClass(), "getCredentials", String.class, int.class)
                        .invoke(proxyCredentialStore, host, port);
                // A null result means nothing is stored for this host and port, and the caller
                // gets null instead of an empty authentication.
                if (credentials == null) {
                    return null;
                }
                // A null password in Credentials becomes a null char array rather than an empty
                // one.
                return new PasswordAuthentication(
                        credentials.getUserName(),
                        credentials.getPassword() != null ? credentials.getPassword().toCharArray() : null
                );
            } else {
                var httpConfigurableClass = getHttpConfigurableClass();
                var httpConfigurable = getInstance(httpConfigurableClass);
                return (PasswordAuthentication) getMethod(
                        httpConfigurableClass,
                        "getGenericPassword",
                        String.class, int.class)
                        .invoke(httpConfigurable, host, port);
            }
        } catch (ReflectiveOperationException e) {
            log.error("Cannot get generic password", e);
            throw new RuntimeException(e);
        }
    }

    public static void putGenericPassword(
            String host,
            int port,
            @NotNull PasswordAuthentication authentication,
            boolean remember
    ) {
        try {
            if (IntellijVersionUtil.isNewerThan(INTELLIJ_242_0)) {
                var proxyCredentialStore = getProxyCredentialStore();
                // Credentials is built from the user name and the password char array, and
                // remember is handed to setCredentials unchanged.
                var credentials = new Credentials(authentication.getUserName(), authentication.getPassword());
                getMethod(
                        proxyCredentialStore.getClass(),
                        "setCredentials",
                        String.class, int.class, Credentials.class, boolean.class)
                        .invoke(proxyCredentialStore, host, port, credentials, remember);
            } else {
                var httpConfigurableClass = getHttpConfigurableClass();
                var httpConfigurable = getInstance(httpConfigurableClass);
                getMethod(
                        httpConfigurableClass,
                        "putGenericPassword",
                        String.class, int.class, PasswordAuthentication.class, boolean.class)
                        .invoke(httpConfigurable, host, port, authentication, remember);
            }
        } catch (ReflectiveOperationException e) {
            log.error("Cannot put generic password", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Deletes the credentials kept for the host and port described by info.
     */
    public static void removeGeneric(@NotNull CommonProxy.HostInfo info) {
        try {
            if (IntellijVersionUtil.isNewerThan(INTELLIJ_242_0)) {
                var proxyCredentialStore = getProxyCredentialStore();
                // On the newer API, removal is done by storing null credentials for the host and
                // port, with remember set to true.
                getMethod(
                        proxyCredentialStore.getClass(),
                        "setCredentials",
                        String.class, int.class, Credentials.class, boolean.class)
                        .invoke(proxyCredentialStore, info.getHost(), info.getPort(), null, true);
            } else {
                var httpConfigurableClass = getHttpConfigurableClass();
                var httpConfigurable = getInstance(httpConfigurableClass);
                getMethod(
                        httpConfigurableClass,
                        "removeGeneric",
                        CommonProxy.HostInfo.class)
                        .invoke(httpConfigurable, info);
            }
        } catch (ReflectiveOperationException e) {
            log.error("Cannot remove generic password", e);
            throw new RuntimeException(e);
        }
    }

    /**
     * Looked up the same way as the credential store, through the Companion field of the Kotlin
     * class.
     */
    private static Object getProxyAuthentication() throws ReflectiveOperationException {
        var proxyAuthenticationClass = Class.forName("com.intellij.util.net.ProxyAuthentication");
        var proxyAuthenticationCompanion = proxyAuthenticationClass.getField("Companion").get(null);
        return getMethod(proxyAuthenticationCompanion.getClass(), "getInstance")
                .invoke(proxyAuthenticationCompanion);
    }

    /**
     * prefix and remember reach only the older API; the newer getPromptedAuthentication receives
     * just prompt, host and port.
     */
    public static PasswordAuthentication getGenericPromptedAuthentication(
            @Nls String prefix, String host, String prompt, int port, boolean remember
    ) {
        try {
            if (IntellijVersionUtil.isNewerThan(INTELLIJ_242_0)) {
                var proxyAuthentication = getProxyAuthentication();
                var credentials = (Credentials) getMethod(
                        proxyAuthentication.getClass(),
                        "getPromptedAuthentication",
                        String.class, String.class, int.class)
                        .invoke(proxyAuthentication, prompt, host, port);
                // A null result is returned as null, the same as in getGenericPassword.
                if (credentials == null) {
                    return null;
                }
                return new PasswordAuthentication(
                        credentials.getUserName(),
                        credentials.getPassword() != null ? credentials.getPassword().toCharArray() : null
                );
            } else {
                var httpConfigurableClass = getHttpConfigurableClass();
                var httpConfigurable = getInstance(httpConfigurableClass);
                return (PasswordAuthentication) getMethod(
                        httpConfigurableClass,
                        "getGenericPromptedAuthentication",
                        String.class, String.class, String.class, int.class, boolean.class)
                        .invoke(httpConfigurable, prefix, host, prompt, port, remember);
            }
        } catch (ReflectiveOperationException e) {
            log.error("Cannot get generic prompted authentication", e);
            throw new RuntimeException(e);
        }
    }
}
