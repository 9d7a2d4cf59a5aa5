package org.zeroturnaround.jrebel.ide.common.support;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Sends a support ticket: packs the form (ticket.txt) and the log files into a zip and posts it
 * to the support service at the URL of the system property rebel.ide.support_url. Each stage is
 * told to the listener; a cancel between stages ends with CANCELED, a failure with ERROR.
 */
public class SupportDataSender {

  /**
   * Without this property nothing is sent and the listener gets ERROR.
   */
  static final String URL_PROPERTY = "rebel.ide.support_url";

  public enum Stage {
    /**
     * The listener sees INIT, PACK and SEND in that order, then exactly one of COMPLETED, ERROR or
     * CANCELED, unless an IOException ends the run first.
     */
    INIT, PACK, SEND, COMPLETED, ERROR, CANCELED
  }

  /** The IDE that sends, named in the ticket. */
  public enum IDE {
    INTELLIJ
  }

  public interface StageListener {
    void onStageChanged(@NotNull SupportDataSender sender, @NotNull Stage stage, @Nullable String note);
  }

  private final BooleanSupplier cancelled;
  private final SupportFormData data;
  private final StageListener listener;
  private final IDE ide;

  public SupportDataSender(BooleanSupplier cancelled, SupportFormData data, StageListener listener, IDE ide) {
    this.cancelled = cancelled;
    this.data = data;
    this.listener = listener;
    this.ide = ide;
  }

  /** Packs and sends on the calling thread. */
  public void syncPackAndSend() throws IOException {
    listener.onStageChanged(this, Stage.INIT, null);
    String url = System.getProperty(URL_PROPERTY);
    if (url == null || url.isEmpty()) {
      listener.onStageChanged(this, Stage.ERROR, "No support service set (" + URL_PROPERTY + ")");
      return;
    }
    // Cancel is checked only between stages; packing and posting are never interrupted.
    if (cancelled.getAsBoolean()) {
      listener.onStageChanged(this, Stage.CANCELED, null);
      return;
    }
    listener.onStageChanged(this, Stage.PACK, null);
    // The finally deletes the temp file whatever the outcome. An IOException from pack or post is
    // thrown to the caller without an ERROR stage.
    File zip = File.createTempFile("support-ticket", ".zip");
    try {
      pack(zip);
      if (cancelled.getAsBoolean()) {
        listener.onStageChanged(this, Stage.CANCELED, null);
        return;
      }
      listener.onStageChanged(this, Stage.SEND, null);
      int code = post(url, zip);
      // Only 2xx counts as sent; any other code, 3xx included, goes to ERROR with the code.
      if (code >= 200 && code < 300) {
        listener.onStageChanged(this, Stage.COMPLETED, null);
      } else {
        listener.onStageChanged(this, Stage.ERROR, "Support service answered " + code);
      }
    }
    finally {
      zip.delete();
    }
  }

  private void pack(File zip) throws IOException {
    try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
      out.putNextEntry(new ZipEntry("ticket.txt"));
      // Header lines, then a blank line, then the description.
      String ticket = "ide: " + ide + "\nemail: " + data.getEmail() + "\n\n" + data.getComment() + "\n";
      out.write(ticket.getBytes(StandardCharsets.UTF_8));
      out.closeEntry();
      for (File log : data.getAttachments()) {
        // Entries are named by file name only, and ZipOutputStream rejects two entries with the
        // same name.
        out.putNextEntry(new ZipEntry("logs/" + log.getName()));
        Files.copy(log.toPath(), out);
        out.closeEntry();
      }
    }
  }

  private static int post(String url, File zip) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
    try {
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/zip");
      // The body stream is closed before getResponseCode, which waits for the answer.
      try (OutputStream out = connection.getOutputStream()) {
        Files.copy(zip.toPath(), out);
      }
      return connection.getResponseCode();
    }
    finally {
      connection.disconnect();
    }
  }
}
