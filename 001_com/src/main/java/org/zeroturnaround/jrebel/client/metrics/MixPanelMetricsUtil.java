package org.zeroturnaround.jrebel.client.metrics;

import com.talnolio.javarebel.conf.RebelConf;

/**
 * Base URLs of the vendor services. The setting rebel.ide.staging_url (a base URL such as
 * http://127.0.0.1:8080) replaces the protocol and host of every one of them.
 */
public final class MixPanelMetricsUtil {

  private MixPanelMetricsUtil() {
  }

  public static String translateToStagingProtocolAndHost(String protocol, String host) {
    String staging = RebelConf.getProperty("rebel.ide.staging_url");
    if (staging != null && !staging.trim().isEmpty()) {
      staging = staging.trim();
      return staging.endsWith("/") ? staging.substring(0, staging.length() - 1) : staging;
    }
    return protocol + "://" + host;
  }
}
