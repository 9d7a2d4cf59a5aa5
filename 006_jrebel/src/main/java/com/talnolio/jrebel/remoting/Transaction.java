package com.talnolio.jrebel.remoting;

import com.talnolio.jrebel.remoting.BaseRemoteModule.FileAction;
import com.talnolio.jrebel.remoting.RemotingException.ErrorCode;
import com.talnolio.jrebel.remoting.io.RebelFile;
import com.talnolio.jrebel.remoting.net.OpType;
import com.talnolio.jrebel.remoting.net.RebelAction;
import com.talnolio.jrebel.remoting.util.InfoRequestUtil;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.zeroturnaround.jrebel.client.logger.ConsoleLog;

/**
 * One synchronization of one project to one server. The project's queued files are compared with
 * the hashes the server last received (the project's hash cache for the server URL); the changed
 * and removed ones are packed with {@link BatchWriter} into zips of at most 4 MiB and posted to
 * &lt;server url&gt;/remoting/sync, one request per zip. The request headers carry the project's remote
 * id, its deployment id on the server, the session id, the licence state the transaction was made
 * with and the project's additional headers. The server answers with the deployment id, which is
 * kept for the next transaction.
 */
public class Transaction implements AutoCloseable {

  private static final ConsoleLog consoleLog = ConsoleLog.getInstance(Transaction.class);

  public static final String HEADER_MODULE_ID = "Remoting-Module-Id";
  public static final String HEADER_DEPLOYMENT_ID = "Remoting-Deployment-Id";
  public static final String HEADER_SESSION_ID = "Remoting-Session-Id";
  public static final String HEADER_LICENSED = "Remoting-Licensed";
  public static final String HEADER_BATCH = "Remoting-Batch";

  private final BaseRemoteModule project;
  private final RemoteServerConfiguration remoteServer;
  private final boolean licensed;

  private Throwable exception;
  private String serverVersion;
  private int changedFilesSize;
  private int removedFilesSize;
  /**
   * The packed zips are kept until close.
   */
  private List<byte[]> batches = new ArrayList<byte[]>();

  public Transaction(BaseRemoteModule project, RemoteServerConfiguration remoteServer, boolean licensed) {
    this.project = project;
    this.remoteServer = remoteServer;
    this.licensed = licensed;
  }

  public void synchronize() {
    try {
      URI url = remoteServer.getUrl();
      // The info request comes first. An unreachable server fails the transaction before any file
      // is read, and the version is recorded even when nothing changed.
      JSONObject info = InfoRequestUtil.requestInfo(remoteServer, headers());
      serverVersion = info.optString("version", null);

      Map<String, String> hashCache = project.getHashCache(url);
      Map<String, Change> changes = new LinkedHashMap<String, Change>();
      Map<String, RebelAction> removals = new LinkedHashMap<String, RebelAction>();
      collectChanges(hashCache, changes, removals);
      // Set before the early return, so a transaction with nothing to send reports 0 and 0.
      changedFilesSize = changes.size();
      removedFilesSize = removals.size();
      if (changes.isEmpty() && removals.isEmpty()) {
        consoleLog.info(getLoggingPrefix() + "Nothing changed since the last synchronization");
        return;
      }

      BatchWriter writer = new BatchWriter();
      for (Change change : changes.values()) {
        // When the current zip has no room for the next file, that file starts a new zip.
        if (!writer.hasCapacityFor(change.data)) {
          batches.add(writer.complete());
          writer = new BatchWriter();
        }
        writer.add(change.action, change.data);
      }
      for (RebelAction removal : removals.values()) {
        // A removal carries no content, so room is checked for an entry without data.
        if (!writer.hasCapacityFor(null)) {
          batches.add(writer.complete());
          writer = new BatchWriter();
        }
        writer.add(removal, null);
      }
      // The last writer always holds at least one entry, because an empty change set returned
      // above.
      batches.add(writer.complete());

      for (int i = 0; i < batches.size(); i++) {
        // Batches go in order and are numbered like "2/3". The first failure throws, and the
        // remaining batches are not sent.
        String deploymentId = send(batches.get(i), (i + 1) + "/" + batches.size());
        if (deploymentId != null) {
          // Stored after each batch, so the headers of the next batch already carry the deployment
          // id the server returned.
          project.setDeploymentId(deploymentId, url);
        }
      }
      // Hashes are updated only after every batch went through, so after a failure the same files
      // are sent again next time.
      for (Map.Entry<String, Change> change : changes.entrySet()) {
        hashCache.put(change.getKey(), change.getValue().hash);
      }
      for (String removed : removals.keySet()) {
        hashCache.remove(removed);
      }
      consoleLog.info(getLoggingPrefix() + "Synchronized {} changed and {} removed files in {} batches",
          changedFilesSize, removedFilesSize, batches.size());
    } catch (RemotingException e) {
      consoleLog.error(getLoggingPrefix() + "Synchronization failed: " + e.getMessage());
      setException(e);
    } catch (IOException e) {
      consoleLog.error(getLoggingPrefix() + "Synchronization failed: " + e);
      setException(new RemotingException(ErrorCode.ERR_IO, e));
    }
  }

  /**
   * The project's queued actions in the project's priority order, so that of two files with the
   * same remote path the preferred one comes last and is the one kept. A modified file whose hash
   * is the cached one is left out; a deleted (or vanished) file is removed on the server only when
   * the project deletes files on sync and the server has it.
   */
  private void collectChanges(Map<String, String> hashCache, Map<String, Change> changes, Map<String, RebelAction> removals) throws IOException {
    List<FileAction> actions = new ArrayList<FileAction>(project.getFilesForSync());
    // Ascending priority order: for a shared key, the action handled last decides the outcome.
    actions.sort((a, b) -> project.compare(a.src, b.src));
    boolean deleteFiles = project.getDeleteFilesOnSync();
    for (FileAction action : actions) {
      RebelFile file = action.src;
      // The key combines resource type and remote path, so equal paths of different types stay
      // apart.
      String key = file.getResType() + "/" + file.getRemotePath();
      // A file that is no longer on disk counts as deleted, and any earlier change for the same
      // key is dropped.
      if (action.opType == OpType.fileDeleted || !file.getSource().isFile()) {
        changes.remove(key);
        // A removal is sent only for files the server was sent before, as the hash cache records.
        if (deleteFiles && hashCache.containsKey(key)) {
          removals.put(key, new RebelAction(OpType.fileDeleted, file.getResType(), file.getRemotePath(), 0));
        }
        continue;
      }
      byte[] data = Files.readAllBytes(file.getSource().toPath());
      String hash = sha1(data);
      // An existing file cancels a removal queued for the same key by an earlier action.
      removals.remove(key);
      // An unchanged preferred file also drops a change queued by a lower-priority file for the
      // same key.
      if (hash.equals(hashCache.get(key))) {
        changes.remove(key);
      } else {
        RebelAction rebelAction = new RebelAction(OpType.fileModified, file.getResType(), file.getRemotePath(), file.getSource().lastModified());
        changes.put(key, new Change(rebelAction, data, hash));
      }
    }
  }

  private String send(byte[] batch, String batchNumber) throws RemotingException {
    Map<String, String> headers = headers();
    headers.put(HEADER_BATCH, batchNumber);
    HttpURLConnection connection = InfoRequestUtil.openConnection(remoteServer, "sync", headers);
    try {
      connection.setRequestMethod("POST");
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/zip");
      // A fixed length sends a Content-Length header and streams the zip without chunking or
      // buffering it again.
      connection.setFixedLengthStreamingMode(batch.length);
      try (OutputStream out = connection.getOutputStream()) {
        out.write(batch);
      }
      JSONObject answer = InfoRequestUtil.readJsonAnswer(connection);
      // An answer without a deploymentId gives null, and the stored id is left as it was.
      return answer.optString("deploymentId", null);
    } catch (IOException e) {
      throw InfoRequestUtil.toRemotingException(e);
    } finally {
      connection.disconnect();
    }
  }

  private Map<String, String> headers() {
    // The additional headers go in first, so the protocol headers below override any with the same
    // names.
    Map<String, String> headers = new HashMap<String, String>();
    Map<String, String> additional = project.getAdditionalHeaders();
    if (additional != null) {
      headers.putAll(additional);
    }
    headers.put(HEADER_MODULE_ID, project.getConf().getRemoteId());
    headers.put(HEADER_DEPLOYMENT_ID, project.getDeploymentId(remoteServer.getUrl()));
    headers.put(HEADER_SESSION_ID, project.getSessionId());
    headers.put(HEADER_LICENSED, String.valueOf(licensed));
    return headers;
  }

  private static String sha1(byte[] data) {
    try {
      StringBuilder sb = new StringBuilder();
      for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
        // Lowercase hex, 40 characters, the format of the cached hashes compared in
        // collectChanges.
        sb.append(String.format("%02x", b));
      }
      return sb.toString();
    } catch (NoSuchAlgorithmException e) {
      // Every Java platform must provide SHA-1, so this is not expected to happen.
      throw new IllegalStateException(e);
    }
  }

  public String getLoggingPrefix() {
    return String.format("[Project %s -> %s] ", project.getName(), remoteServer.getNameOrUrl());
  }

  public BaseRemoteModule getProject() {
    return project;
  }

  public RemoteServerConfiguration getRemoteServer() {
    return remoteServer;
  }

  public void setException(Throwable exception) {
    this.exception = exception;
  }

  public Throwable getException() {
    return exception;
  }

  public boolean hasException() {
    return exception != null;
  }

  /** The code of the failure, or null when it did not fail or failed otherwise. */
  public ErrorCode getErrorCode() {
    return exception instanceof RemotingException ? ((RemotingException) exception).getErrorCode() : null;
  }

  /** The agent version the server reported, or null when it was not reached. */
  public String getServerJRebelVersion() {
    return serverVersion;
  }

  public int getChangedFilesSize() {
    return changedFilesSize;
  }

  public int getRemovedFilesSize() {
    return removedFilesSize;
  }

  /** Drops the packed batches; the counts and the outcome stay readable. */
  @Override
  public void close() {
    // Frees the zip bytes. The counts, the server version and the outcome stay readable.
    batches = new ArrayList<byte[]>();
  }

  private static class Change {
    final RebelAction action;
    final byte[] data;
    final String hash;

    Change(RebelAction action, byte[] data, String hash) {
      this.action = action;
      this.data = data;
      this.hash = hash;
    }
  }
}
