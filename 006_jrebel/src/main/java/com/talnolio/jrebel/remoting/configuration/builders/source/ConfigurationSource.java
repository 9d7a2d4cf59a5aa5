package com.talnolio.jrebel.remoting.configuration.builders.source;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The XML a remote configuration is built from: a file, or content kept elsewhere.
 */
public abstract class ConfigurationSource {

  private final File file;
  private final String content;

  protected ConfigurationSource(File file) {
    this.file = file;
    this.content = null;
  }

  protected ConfigurationSource(String content) {
    this.file = null;
    this.content = content;
  }

  /**
   * A file is read again on every call, so edits made since construction are seen. It is decoded
   * as UTF-8 whatever the platform default. Content is returned as given.
   */
  public String getContent() throws IOException {
    if (file != null) {
      return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
    return content;
  }

  @Override
  public String toString() {
    // Shows the path or a placeholder, never the content itself.
    return getClass().getSimpleName() + "[" + (file != null ? file.getPath() : "saved content") + "]";
  }
}
