package com.talnolio.http.proxy;

import com.talnolio.http.ProxyProvider;

import java.net.URI;

import org.apache.hc.core5.http.HttpHost;
import org.zeroturnaround.javarebel.preferences.Preferences;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.preferences.PreferencesWrapper;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

/**
 * Stores the proxy the IDE uses for the vendor services (system property rebel.services.url) in
 * the shared preferences, where agents started from the IDE read it: proxy.host and proxy.port, or
 * neither for a direct connection.
 */
public class ProxySaveToPreferencesRunnable implements Runnable {

  private static final Log log = Log.getInstance(ProxySaveToPreferencesRunnable.class);

  static final String KEY_HOST = "proxy.host";
  static final String KEY_PORT = "proxy.port";

  @Override
  public void run() {
    ProxyProvider provider = JRebelClientAdapter.getInstance().getClientSettings().getProxyProvider();
    // Without a provider the stored values are left as they are.
    if (provider == null) {
      return;
    }
    // When the property is unset, the default URL on this line is the one the proxy is chosen for.
    URI services = URI.create(System.getProperty("rebel.services.url", "https://localhost/"));
    HttpHost proxy = provider.getProxyFor(services);
    Preferences prefs = PreferencesWrapper.getInstance().getPrefs();
    // Both keys go together, so a reader never sees a host without a port.
    if (proxy == null) {
      prefs.remove(KEY_HOST);
      prefs.remove(KEY_PORT);
    } else {
      prefs.put(KEY_HOST, proxy.getHostName());
      prefs.putInt(KEY_PORT, proxy.getPort());
    }
    log.debug("Stored proxy {} for {}", proxy, services);
  }
}
