// Stand-in for the IntelliJ Platform API (not served by any registry): only what 005_talnolio calls, written from those calls.
package com.intellij.util.proxy;

import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.io.IOException;
import java.util.List;

public class CommonProxy extends ProxySelector {
    private static final CommonProxy INSTANCE = new CommonProxy();
    public static CommonProxy getInstance() { return INSTANCE; }

    /**
     * This stub only defers to the JVM default selector; the real CommonProxy also applies the
     * IDE's proxy settings.
     */
    @Override public List<Proxy> select(URI uri) {
        ProxySelector def = ProxySelector.getDefault();
        return def == null || def == this ? List.of(Proxy.NO_PROXY) : def.select(uri);
    }
    @Override public void connectFailed(URI uri, SocketAddress sa, IOException ioe) {}

    public static final class HostInfo {
        private final String protocol;
        private final String host;
        private final int port;
        public HostInfo(String protocol, String host, int port) {
            this.protocol = protocol;
            this.host = host;
            this.port = port;
        }
        public String getProtocol() { return protocol; }
        public String getHost() { return host; }
        public int getPort() { return port; }
    }
}
