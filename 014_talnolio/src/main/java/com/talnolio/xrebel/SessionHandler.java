/*
 * Serves session snapshot commands for the UI, chosen by the "command" request parameter. handle
 * first needs a SessionManager, which is null when the injected Optional is empty. It also needs
 * an HTTP session, found through SessionLookup and wrapped by the manager. It then dispatches to a
 * download, loading a stored file, taking or starting a snapshot, a reload, or a query on one
 * snapshot id. Commands that produce snapshots turn threshold and out-of-memory failures into JSON
 * answers, and any exception escaping the dispatch is logged and returned as a 404 error response.
 * Stored snapshots are read only from .zip or .snapshot files whose canonical path lies under the
 * configured snapshot directory.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.common.base.Optional;
import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.javax.annotation.Nullable;
import com.talnolio.xrebel.bundled.org.apache.commons.io.IOUtils;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.objectgraph.flat.OGStackSerialized;
import com.talnolio.xrebel.objectgraph.flat.SnapshotThresholdCrossed;
import com.talnolio.xrebel.sdk.XRex;
import com.talnolio.xrebel.sdk.servlet.XrHttpIntegrationRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpServerRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpServerResponse;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletResponse;
import com.talnolio.xrebel.sdk.servlet.XrHttpSession;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;
import com.talnolio.xrebel.sdk.session.SnapshotBrowsingUnavailableResponse;
import com.talnolio.xrebel.sdk.session.SnapshotThresholdCrossedResponse;
import com.talnolio.xrebel.sdk.session.SnapshotUpdateResponse;
import com.talnolio.xrebel.session.SessionManager;
import com.talnolio.xrebel.session.SessionSnapshotSource;
import com.talnolio.xrebel.session.SnapshotOutOfMemoryException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

@Singleton
public class SessionHandler implements RouteHandler {

  private static final Logger logger = LoggerFactory.getLogger("Session");

  private final RebelConfiguration configuration;

  /**
   * Null when no SessionManager is bound; handle checks this before any command, so the other
   * methods use it without a null check.
   */
  @Nullable
  private final SessionManager sessionManager;

  @Inject
  public SessionHandler(Optional<SessionManager> sessionManager, RebelConfiguration configuration) {
    this.sessionManager = sessionManager.orNull();
    this.configuration = configuration;
  }

  @Override
  public String getName() {
    return "session";
  }

  @Override
  public WebResponse handle(XrServletContext context, XrHttpIntegrationRequest request, PathInfo path) throws IOException {
    if (sessionManager == null) {
      // With sessions disabled, every command gets the same unavailable answer before the command
      // is even read.
      return WebResponse.ofJson(new SnapshotBrowsingUnavailableResponse(SnapshotBrowsingUnavailableResponse.Reason.SESSION_DISABLED));
    }
    try {
      String command = request.getParameter("command");
      SessionSnapshotSource session = findSession(request);
      if (session == null) {
        // Commands that create snapshot data answer NO_SESSION as JSON when there is no session.
        // Every other command treats a missing session as expired, and the catch below turns that
        // into a 404.
        if ("start".equals(command) || "reload".equals(command) || "take-snapshot".equals(command)) {
          logger.debug("No session for request, cannot take snapshot");
          return WebResponse.ofJson(new SnapshotBrowsingUnavailableResponse(SnapshotBrowsingUnavailableResponse.Reason.NO_SESSION));
        } else {
          throw XRex.error("Session expired");
        }
      }
      // The fixed commands are matched first; anything else, including a null command, falls
      // through to the per-snapshot query.
      if ("download".equals(command)) {
        return downloadSession(session);
      }
      if ("loadStored".equals(command)) {
        return loadStored(request, session);
      }
      if ("take-snapshot".equals(command)) {
        Object result = takeSnapshot(session);
        return WebResponse.ofJson(result);
      }
      if ("start".equals(command)) {
        Object result = startSession(session);
        return WebResponse.ofJson(result);
      }
      if ("reload".equals(command)) {
        Object result = sessionManager.getSnapshotData(session);
        return WebResponse.ofJson(result);
      }
      // A null result means the command matched none of the query commands either, so it ends as
      // an unknown-command routing problem.
      Object result = handleSnapshotQuery(request, command, session);
      if (result != null) {
        return WebResponse.ofJson(result);
      }
      throw XRex.routingProblem("Unknown command '" + command + "'");
    } catch (Exception e) {
      logger.warn(e.getMessage(), e);
      return WebResponse.ofError(404, e);
    }
  }

  /**
   * Needs an "id" parameter that parses as a long, such as "42". A missing or non-numeric id
   * throws before the command is examined, so an unknown command sent without an id reports the id
   * problem. Returns null for an unrecognised command.
   */
  private Object handleSnapshotQuery(XrHttpIntegrationRequest httpRequest, String command, SessionSnapshotSource session) {
    String idstr = httpRequest.getParameter("id");
    if (null == idstr) {
      throw XRex.routingProblem("Snapshot ID not provided");
    }
    long snapshotId;
    try {
      snapshotId = Long.parseLong(idstr);
    } catch (NumberFormatException e) {
      throw XRex.routingProblem("Invalid snapshot ID: " + idstr);
    }
    SnapshotUpdateResponse response = null;
    if ("get-root".equals(command)) {
      response = sessionManager.getTreeUpdate(session, snapshotId);
    } else if ("filter".equals(command)) {
      String filter = getRequiredParameter(httpRequest, "filter", "Missing search filter");
      response = sessionManager.searchSnapshot(session, snapshotId, filter);
    } else if ("expand".equals(command)) {
      String expand = getRequiredParameter(httpRequest, "expand", "Missing 'expand' parameter");
      response = sessionManager.getPagedTreeUpdate(session, snapshotId, expand);
    } else if ("navigate".equals(command)) {
      String navigate = getRequiredParameter(httpRequest, "expand", "Missing 'expand' parameter");
      response = sessionManager.getPageUpdate(session, snapshotId, navigate);
    }
    return response;
  }

  /**
   * Both failure kinds become JSON bodies: a threshold crossing becomes a
   * SnapshotThresholdCrossedResponse built with the configuration, and an out-of-memory failure
   * becomes the response the exception carries.
   */
  private Object takeSnapshot(SessionSnapshotSource session) {
    try {
      return sessionManager.takeSnapshotSummary(session);
    } catch (SnapshotThresholdCrossed snapshotThresholdCrossed) {
        return new SnapshotThresholdCrossedResponse(snapshotThresholdCrossed, configuration);
    } catch (SnapshotOutOfMemoryException e){
      logger.info("handleTakeSnapshot", e);
      return e.response;
    }
  }

  /**
   * Same failure handling as takeSnapshot, but it calls the manager's takeSnapshot instead of
   * takeSnapshotSummary.
   */
  private Object startSession(SessionSnapshotSource session) {
    try {
      return sessionManager.takeSnapshot(session);
    } catch (SnapshotThresholdCrossed snapshotThresholdCrossed) {
      return new SnapshotThresholdCrossedResponse(snapshotThresholdCrossed, configuration);
    } catch (SnapshotOutOfMemoryException e) {
      logger.info("handleStart", e);
      return e.response;
    }
  }

  /**
   * Builds a zip download whose single entry holds the Java-serialized stack from
   * getSerializedStack; the archive is written only inside writeBody, directly to the response
   * stream.
   */
  private WebResponse downloadSession(final SessionSnapshotSource session) {
    return new WebResponse.StreamWriterResponse("application/zip") {
      @Override
      public void writeToServer(XrHttpServerResponse response, PathInfo path) {
      }

      @Override
      protected void writeBody(XrHttpServletResponse response, OutputStream stream) throws IOException {
        // The current time in milliseconds names both the attachment and its entry, as in
        // session-data-<millis>.zip containing session-data-<millis>.snapshot.
        String fileName = "session-data-" + System.currentTimeMillis();
        response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + ".zip\"");
        ZipOutputStream z = new ZipOutputStream(stream);
        try {
          z.putNextEntry(new ZipEntry(fileName + ".snapshot"));
          new ObjectOutputStream(z).writeObject(sessionManager.getSerializedStack(session));
          // finish in the finally block writes the zip trailer even if writing the entry fails,
          // and, unlike close, leaves the underlying response stream open.
          z.flush();
          z.closeEntry();
        } finally {
          z.finish();
        }
      }
    };
  }

  private WebResponse loadStored(XrHttpIntegrationRequest httpRequest, SessionSnapshotSource session) {
    // Loading is refused unless a snapshot directory is configured, and the requested "path"
    // parameter is resolved relative to that directory.
    if (configuration.snapshotPath == null)
      throw XRex.error("Unable to load snapshot, please set xrebel.session.snapshot_path property");
    String snapshotFile = getRequiredParameter(httpRequest, "path", "Unable to load snapshot, unspecified snapshot path");
    File sf = new File(configuration.snapshotPath, snapshotFile);
    try {
      // Both the base directory and the requested file are canonicalized before comparing, so ".."
      // segments are resolved first; for example "../other.zip" resolves to a file beside the base
      // directory and is rejected.
      File baseDir = new File(configuration.snapshotPath, ".").getCanonicalFile();
      if (!isInsideDirectory(baseDir, sf.getCanonicalFile())) {
        throw XRex.error("Unable to load snapshot, path must point to a file inside the snapshot directory");
      }
    } catch (IOException e) {
      throw XRex.error("Unable to load snapshot, error resolving file " + sf.getAbsolutePath(), e);
    }
    // The extension of the requested name picks the loader; any other suffix is rejected after the
    // directory check has passed.
    if (snapshotFile.endsWith(".zip")) {
      return loadZipSnapshot(httpRequest, session, sf);
    } else if (snapshotFile.endsWith(".snapshot")) {
      return loadSnapshotFile(httpRequest, session, sf);
    } else {
      throw XRex.error("Unsupported file type. Only .zip and .snapshot files can be loaded.");
    }
  }

  /**
   * Walks up the file's ancestors looking for one equal to baseDir; the file itself is never
   * compared, so baseDir does not count as inside itself. Example: /snap/a/b.zip has the ancestors
   * /snap/a and then /snap, so with baseDir /snap the result is true.
   */
  private static boolean isInsideDirectory(File baseDir, File file) {
    for (File parent = file.getParentFile(); parent != null; parent = parent.getParentFile()) {
      if (parent.equals(baseDir)) return true;
    }
    return false;
  }

  /**
   * Reads entries in order until the first .snapshot or .json entry yields a result; any other
   * entry is skipped.
   */
  private WebResponse loadZipSnapshot(XrHttpIntegrationRequest httpRequest, SessionSnapshotSource session, File sf) {
    WebResponse result = null;
    ZipInputStream zis = null;
    try {
      zis = new ZipInputStream(new FileInputStream(sf));
      ZipEntry ze = zis.getNextEntry();
      while (ze != null && result == null) {
        if (ze.getName().endsWith(".snapshot")) {
          // The stack is deserialized from the current entry and rebuilt for this session, with
          // filtering applied only when "applyFilter" is exactly "true".
          OGStackSerialized stackData = sessionManager.deserializeStack(zis);
          boolean filtered = "true".equals(httpRequest.getParameter("applyFilter"));
          Object snapshot = sessionManager.takeSnapshotFromStack(session, stackData, filtered);
          result = WebResponse.ofJson(snapshot);
        } else if (ze.getName().endsWith(".json")) {
          // a JSON entry is streamed back as is
          result = WebResponse.ofStream("text/javascript;charset=UTF-8", zis);
        }
        // the entry read last stays open for the response (or was closed with the snapshot)
        ze = result == null ? zis.getNextEntry() : null;
      }
      // An archive with neither a .snapshot nor a .json entry is reported as an error.
      if (result == null) {
        throw XRex.error("Unable to load snapshot, zip " + sf.getAbsolutePath() + " doesn't contain session snapshot.");
      }
    } catch (FileNotFoundException e) {
      throw XRex.error("Unable to load snapshot, error reading file " + sf.getAbsolutePath(), e);
    } catch (IOException e) {
      throw XRex.error("Unable to load snapshot, error reading file " + sf.getAbsolutePath(), e);
    } catch (ClassNotFoundException e) {
      throw XRex.error("Unable to load snapshot from file " + sf.getAbsolutePath(), e);
    } finally {
      // The result's streamed flag decides whether to close here; a JSON snapshot result is
      // already fully built, so the zip is closed quietly.
      if (result != null && !result.streamed) IOUtils.closeQuietly(zis);
    }
    return result;
  }

  private WebResponse loadSnapshotFile(XrHttpIntegrationRequest httpRequest, SessionSnapshotSource session, File sf) {
    try {
      // Same rebuild as the .snapshot entry inside a zip, but reading the file directly.
      OGStackSerialized stackData = sessionManager.deserializeStack(new FileInputStream(sf));
      boolean applyFilter = "true".equals(httpRequest.getParameter("applyFilter"));
      Object snapshot = sessionManager.takeSnapshotFromStack(session, stackData, applyFilter);
      return WebResponse.ofJson(snapshot);
    } catch (FileNotFoundException e) {
      throw XRex.error("Unable to load snapshot, error reading file " + sf.getAbsolutePath(), e);
    } catch (IOException e) {
      throw XRex.error("Unable to load snapshot, error reading file " + sf.getAbsolutePath(), e);
    } catch (ClassNotFoundException e) {
      throw XRex.error("Unable to load snapshot from file " + sf.getAbsolutePath(), e);
    }
  }

  /**
   * Looks up a session only for requests that are not XrHttpServerRequest, passing false to
   * SessionLookup. Otherwise, or when no session comes back, it returns null, and handle decides
   * between NO_SESSION and an expired session.
   */
  private SessionSnapshotSource findSession(XrHttpIntegrationRequest request) {
    XrHttpSession httpSession = null;

    if (request != null && !(request instanceof XrHttpServerRequest)) {
      httpSession = SessionLookup.getSession(request, false);
    }

    if (httpSession != null) {
      SessionSnapshot session = sessionManager.wrapHttpSession(httpSession);
      Object sessionId = session.getSessionId();
      logger.debug("Session class is " + httpSession.getClass().getName());
      logger.debug("Looked up session for API request, id is " + sessionId + " (" + Platform.identityString(sessionId) + ")");
      return session;
    } else {
      logger.debug("Failed to look up session for API request.");
      return null;
    }
  }

  /**
   * Throws an XRex error with the caller's message when the parameter is absent; an empty string
   * is returned as is.
   */
  private String getRequiredParameter(XrHttpIntegrationRequest request, String paramName, String errorMessage) {
    String value = request.getParameter(paramName);
    if (value == null) {
      throw XRex.error(errorMessage);
    }
    return value;
  }
}
