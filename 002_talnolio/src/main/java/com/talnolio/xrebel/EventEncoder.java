/*
 * Turns queued reporting events into encoded payloads for one of two API clients, picking
 * production or staging tokens once at construction from the runtime's release flag. Events for
 * the PRIMARY destination use the install id supplied later through setInstallId, while every
 * other destination uses an id read once from a .installid file. Primary events therefore carry a
 * null id until setInstallId has been called.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.Logger;
import com.talnolio.xrebel.sdk.LoggerFactory;
import com.talnolio.xrebel.sdk.XRebelRuntime;

import java.io.File;
import java.io.IOException;

@Singleton
public class EventEncoder {

  private static final Logger log = LoggerFactory.getLogger("Mixpanel");

  private final ApiClient primaryClient;
  private final ApiClient secondaryClient;

  private String installId;
  private String defaultInstallId;

  @Inject
  public EventEncoder(XRebelRuntime runtime, RebelConfiguration configuration) {
    if (runtime.isRelease()) {
      primaryClient = new ApiClient(configuration.mixpanelProductionToken);
      secondaryClient = new ApiClient(configuration.mixpanelProductionTokenIde);
    } else {
      primaryClient = new ApiClient(configuration.mixpanelStagingToken);
      secondaryClient = new ApiClient(configuration.mixpanelStagingTokenIde);
    }

    // Null when the file is absent or cannot be read, so non-primary events are then encoded with
    // a null id.
    defaultInstallId = readInstallId(configuration.metadataDir);
  }

  public EncodedEvent encode(MixpanelEvent2 mixpanelEvent) {

    ApiClient client;
    String installId;

    if (mixpanelEvent.target == MixpanelReporter.Destination.PRIMARY) {
      client = primaryClient;
      installId = this.installId;
    } else {
      client = secondaryClient;
      installId = defaultInstallId;
    }

    EncodedEvent encoded = null;

    // SET events go through client.set with no event name; every other event kind is tracked under
    // its getEventName value.
    switch (mixpanelEvent.event) {
      case SET:
        encoded = client.set(installId, mixpanelEvent.properties);
        break;
      default:
        encoded = client.track(installId, mixpanelEvent.event.getEventName(),
                mixpanelEvent.properties);
        break;
    }

    return encoded;
  }

  @SuppressWarnings("resource")
  private String readInstallId(File directory) {
    File idFile = new File(directory, ".installid");

    if (!idFile.isFile()) {
      return null;
    }

    try {
      return FileUtils.readToString(idFile, "UTF-8");
    } catch (IOException ex) {
      log.error("Unable to read .installid file");
      return null;
    }
  }

  public void setInstallId(String installId) {
    this.installId = installId;
  }
}
