/*
 * Fetches a newer agent build and leaves its jar in a temp file. It first compares the current and
 * latest versions. It then downloads the zip from the configured URL into one temp file, copies
 * the single entry at the configured jar path into another, and deletes the zip. If anything
 * fails, the jar file is deleted before the error propagates, so callers get either an extracted
 * jar or an exception.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

@Singleton
public class UpdateDownloader {
  private static final Logger logger = LoggerFactory.getLogger("Updater");
  private final String jarEntryPath;
  private final TempFileManager tempFiles;
  private final UpdateSettings config;

  @Inject
  public UpdateDownloader(UpdateSettings config, TempFileManager tempFiles) {
    this.jarEntryPath = config.getJarPath();
    this.config = config;
    this.tempFiles = tempFiles;
  }

  File prepareUpdateJar() throws Exception {
    File tempJar = tempFiles.createTempJar();
    try {
      downloadUpdate(tempJar);
    } catch (Exception e) {
      if (!tempJar.delete()) {
        logger.warn("Failed to remove jar {}", tempJar);
      }
      throw e;
    }
    return tempJar;
  }

  private void downloadUpdate(File targetJar) throws IOException {
    Version latestVersion = null;
    try {
      // An IllegalArgumentException from this call is reported as NoUpdateAvailableException.
      latestVersion = config.getLatestVersion();
    } catch (IllegalArgumentException e) {
      logger.info("Latest version not found");
      throw new NoUpdateAvailableException("Latest version not found");
    }
    // A result of zero or more means the current version is not older than the latest, so the
    // method stops before any download.
    if (config.getCurrentVersion().compareVersions(latestVersion) >= 0) {
      logger.info("Already have installed the latest version");
      throw new NoUpdateAvailableException("Latest version already installed");
    }

    File downloadedFile = tempFiles.createTempFile();
    try {
      URL downloadUrl = config.getDownloadUrl();
      logger.info("Downloading update from: {}", downloadUrl);
      downloadTo(downloadUrl, downloadedFile);
  
      logger.info("Extracting update to: {}", targetJar);
      extractEntry(downloadedFile, targetJar);
      logger.info("Extracted update");
    } finally {
      // Runs whether the download and extraction succeed or fail, so the zip does not outlive this
      // call unless deletion fails.
      if (downloadedFile.delete()) {
        logger.info("Deleted temporary file: {}", downloadedFile);
      } else {
        logger.warn("Failed to remove temp file {}", downloadedFile);
      }
    }
  }

  /**
   * Copies in 4096-byte chunks until end of stream; it closes neither stream, leaving that to
   * callers.
   */
  private void copyStream(InputStream in, OutputStream out) throws IOException {
    byte[] buffer = new byte[4096];
    int len;
    while ((len = in.read(buffer)) != -1) {
      out.write(buffer, 0, len);
    }
  }

  private void downloadTo(URL zipUrl, File zipFile) throws IOException {
    // Nested finally blocks close the output before the input, and close the input even if opening
    // the output fails.
    InputStream input = zipUrl.openStream();
    try {
      OutputStream output = new FileOutputStream(zipFile);
      try {
        copyStream(input, output);
      } finally {
        output.close();
      }
    } finally {
      input.close();
    }
  }

  private void extractEntry(File zipFile, File targetFile) throws IOException {
    ZipFile zip = new ZipFile(zipFile, ZipFile.OPEN_READ);
    try {
      // Only this one entry is extracted; other entries in the zip are ignored.
      ZipEntry entry = zip.getEntry(jarEntryPath);
      if (entry == null) {
        throw new IOException(jarEntryPath + " not found");
      }
      InputStream input = zip.getInputStream(entry);
      if (input == null) {
        throw new IOException(jarEntryPath + " not readable");
      }
      OutputStream output = new FileOutputStream(targetFile);
      try {
        copyStream(input, output);
      } finally {
        output.close();
      }
    } finally {
      zip.close();
    }
  }

}
