/*
 * Turns queued usage events into JSON messages, choosing a message builder and a token by channel.
 * The builders are created with release or debug tokens depending on the runtime. The IDE token is
 * read from an install-id file. The primary token stays null until setPrimaryToken is called,
 * which the sender does before each batch.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.sdk.XRebelRuntime;

import java.io.File;
import java.io.IOException;

@Singleton
public class MixpanelEventConverter {
  private static final Logger logger = LoggerFactory.getLogger("Mixpanel");

  private final MixpanelMessageBuilder primaryClient;
  private final MixpanelMessageBuilder ideClient;
  private String primaryToken;
  private String ideToken;

  @Inject
  public MixpanelEventConverter(XRebelRuntime runtime, RebelConfiguration configuration) {
    if (runtime.isRelease()) {
      primaryClient = new MixpanelMessageBuilder(configuration.primaryReleaseToken);
      ideClient = new MixpanelMessageBuilder(configuration.ideReleaseToken);
    } else {
      primaryClient = new MixpanelMessageBuilder(configuration.primaryDebugToken);
      ideClient = new MixpanelMessageBuilder(configuration.ideDebugToken);
    }

    // A missing or unreadable file leaves the IDE token null.
    ideToken = readInstallId(configuration.installIdDirectory);
  }

  public JsonObject convert(QueuedEvent queued) {
    MixpanelMessageBuilder client;
    String token;
    if (queued.channel == MixpanelEventSender.Channel.PRIMARY) {
      client = primaryClient;
      token = primaryToken;
    } else {
      client = ideClient;
      token = ideToken;
    }

    JsonObject message = null;

    switch (queued.event) {
      case SET:
        // SET carries no label, so it uses the track overload that takes no event name.
        message = client.track(token, queued.properties);
        break;
      default:
        message = client.track(token, queued.event.getLabel(), queued.properties);
        break;
    }

    return message;
  }

  private String readInstallId(File installIdDirectory) {
    File installIdFile = new File(installIdDirectory, ".installid");
    // Only a regular file counts; a directory or an absent path returns null without logging.
    if (!installIdFile.isFile()) {
      return null;
    }
    try {
      return FileUtils.readFileToString(installIdFile, "UTF-8");
    } catch (IOException e) {
      logger.error("Unable to read .installid file");
      return null;
    }
  }

  public void setPrimaryToken(String primaryToken) {
    this.primaryToken = primaryToken;
  }

}
