/*
 * Keeps remote sync durations in a plain text file in the user home directory, one
 * "synctime:<millis>" line per call to storeSyncTime. getSyncTimes reads those lines back as
 * integers, and cleanStats deletes the file, so the stored list grows until the next clean. All
 * three methods synchronize on the store, so appends, reads and the delete don't interleave within
 * one instance.
 */
package com.talnolio.jrebel.remoting.metrics;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientAdapter;

public class RemoteSyncStatsStore {

  private static final Log log = JRebelClientAdapter.getInstance().getLogger(RemoteSyncStatsStore.class);

  private static final String STORAGE_FILE_NAME = "jrebel-remote.stats";
  private static final String SYNC_TIME_PREFIX = "synctime";
  private static final String SEPARATOR = ":";

  private final File storageFile;

  public RemoteSyncStatsStore() {
    storageFile = new File(JRebelConfiguration.getUserHomeDir(), STORAGE_FILE_NAME);
  }

  public synchronized void storeSyncTime(long syncMillis) {
    createDirs(storageFile.getParentFile());
    FileWriter writer = null;
    try {
      // Append mode keeps earlier lines, so each call adds exactly one line; for example 1200
      // gives "synctime:1200".
      writer = new FileWriter(storageFile, true);
      String line = SYNC_TIME_PREFIX + SEPARATOR + syncMillis + "\n";
      writer.write(line);
    } catch (IOException e) {
      // An I/O failure is only logged, so this sync time is dropped and the caller sees no error.
      log.error(e);
    } finally {
      IOUtils.closeQuietly(writer);
    }
  }

  private static void createDirs(File target) {
    if (!target.exists()) {
      boolean result = target.mkdirs();
      if (!result) {
        log.warn("Failed to create directory {}", target);
      }
    }
  }

  @NotNull
  synchronized List<Integer> getSyncTimes() {
    // A missing file means nothing has been stored since the last clean, so an empty list comes
    // back instead of an error.
    if (!storageFile.exists()) {
      return Collections.emptyList();
    }
    List<Integer> times = new ArrayList<>();
    BufferedReader reader = null;
    try {
      reader = new BufferedReader(new FileReader(storageFile));
      String line;
      while ((line = reader.readLine()) != null) {
        // Lines without the prefix are ignored rather than rejected.
        if (line.startsWith(SYNC_TIME_PREFIX)) {
          Integer time = readSyncTime(line);
          if (time == null) {
            // If time is invalid, then ignore it
            continue;
          }
          times.add(time);
        }
      }
    } catch (IOException e) {
      log.error(e);
    } finally {
      IOUtils.closeQuietly(reader);
    }
    return times;
  }

  @Nullable
  private Integer readSyncTime(@NotNull String line) {
    // Splitting on the separator rejects lines with extra colons; for example "synctime:1:2" gives
    // three parts and returns null.
    String[] parts = line.split(SEPARATOR);
    if (parts.length != 2) {
      log.warn("Failed to read sync time from {} because of unexpected format", line);
      return null;
    }
    String timeAsString = parts[1];
    try {
      // Any non-number, and any value outside the int range, throws NumberFormatException here, so
      // that line is skipped by getSyncTimes.
      return Integer.valueOf(timeAsString);
    } catch (NumberFormatException e) {
      log.error("Failed to parse sync time from " + line + ", time as string: " + timeAsString, e);
      return null;
    }
  }

  public synchronized void cleanStats() {
    if (storageFile.exists()) {
      // If the delete fails the file stays in place, and its times are read again by the next
      // getSyncTimes.
      boolean result = storageFile.delete();
      if (!result) {
        log.error("Failed to delete stats store file {}", storageFile.getAbsolutePath());
      }
    }
  }
}
