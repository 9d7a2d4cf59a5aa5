/*
 * Serves the "session" API endpoint: it takes, refreshes, browses, downloads and loads stored
 * snapshots of the HTTP session that belongs to the current request. service first checks that the
 * optional snapshot service was injected and then looks up the caller's existing HTTP session. It
 * then dispatches on the "command" parameter. download and loadStored build their own response
 * bodies, while the snapshot and tree commands return an object that is wrapped as JSON. Tree
 * commands need a numeric "id" parameter. Stored snapshots are read only from below the configured
 * snapshot directory, either as a plain serialized stack or from inside a zip.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.bundled.javax.annotation.Nullable;
import com.talnolio.xrebel.bundled.org.slf4j.Logger;
import com.talnolio.xrebel.bundled.org.slf4j.LoggerFactory;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.objgraph.flat.OGStackSerialized;
import com.talnolio.xrebel.objectgraph.flat.SnapshotThresholdCrossed;
import com.talnolio.xrebel.sdk.XRex;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletRequest;
import com.talnolio.xrebel.sdk.servlet.XrHttpServletResponse;
import com.talnolio.xrebel.sdk.servlet.XrHttpSession;
import com.talnolio.xrebel.sdk.servlet.XrServletContext;
import com.talnolio.xrebel.sdk.session.SnapshotBrowsingUnavailableResponse;
import com.talnolio.xrebel.sdk.session.SnapshotThresholdCrossedResponse;
import com.talnolio.xrebel.sdk.session.SnapshotUpdateResponse;
import com.talnolio.xrebel.session.SnapshotDetails;
import com.talnolio.xrebel.session.SnapshotOutOfMemoryException;
import com.talnolio.xrebel.session.SnapshotSessionService;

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
public class SessionComponent implements ApiEndpoint {

  private static final Logger log = LoggerFactory.getLogger("Session");
  private final RebelConfiguration configuration;

  /**
   * The injection is optional, so this stays null when no SnapshotSessionService is bound; service
   * checks for that first, and every other method relies on that check having passed.
   */
  @Inject(optional = true)
  @Nullable
  private SnapshotSessionService sessionManager;

  @Inject
  public SessionComponent(RebelConfiguration configuration) {
    this.configuration = configuration;
  }

  @Override
  public String getName() {
    return "session";
  }

  @Override
  public ResponseBody service(XrServletContext ctx, final XrHttpServletRequest request, ApiRequest apiRequest) throws IOException {
    // Without a session service, every command, including an unknown or missing one, gets a
    // "session disabled" JSON reply instead of an error.
    if (sessionManager == null) {
      return ResponseBody.ofJson(new SnapshotBrowsingUnavailableResponse(SnapshotBrowsingUnavailableResponse.Reason.SESSION_DISABLED));
    }

    String command = request.getParameter("command");
    SnapshotDetails snapshotDetails = lookupSession(request);

    if (snapshotDetails == null) {
      // Only the commands that start a snapshot get the soft NO_SESSION reply. Any other command,
      // including a missing one, is treated as an expired session and raises an error.
      if ("start".equals(command) || "reload".equals(command) || "take-snapshot".equals(command)) {
        log.debug("No session for request, cannot take snapshot");
        return ResponseBody.ofJson(new SnapshotBrowsingUnavailableResponse(SnapshotBrowsingUnavailableResponse.Reason.NO_SESSION));
      } else {
        throw XRex.error("Session expired");
      }
    }

    // These two commands return their own ResponseBody (a zip stream or loaded data), so they skip
    // the JSON wrapping at the end.
    if ("download".equals(command)) {
      return handleDownload(snapshotDetails);
    }

    if ("loadStored".equals(command)) {
      return loadStored(request, snapshotDetails);
    }

    Object result = null;
    if ("take-snapshot".equals(command)) {
      result = handleTakeSnapshot(snapshotDetails);
    } else if ("start".equals(command)) {
      result = handleStart(snapshotDetails);
    } else if ("reload".equals(command)) {
      result = sessionManager.getSnapshotStatus(snapshotDetails);
    } else {
      // Every other command, null included, goes to tree handling, which demands the id before it
      // checks the command. So an unknown command sent without an id fails with "Snapshot ID not
      // provided", not with the routing error below.
      result = handleTreeCommand(request, command, snapshotDetails);
    }

    // The result is null only when handleTreeCommand matched none of its commands.
    if (result == null) {
      throw XRex.routingProblem("Unknown command '" + command + "'");
    }

    return ResponseBody.ofJson(result);
  }


  /**
   * The id is parsed before the command is inspected, so command=expand&id=abc fails with "Invalid
   * snapshot ID: abc". filter needs a "filter" parameter. expand and navigate both read "expand"
   * but call expandNode and getSubtree respectively. For any other command this returns null so
   * that service can report it.
   */
  private Object handleTreeCommand(XrHttpServletRequest request, String command, SnapshotDetails snapshotDetails) {
    SnapshotUpdateResponse result;

    String idParam = getRequiredParameter(request, "id", "Snapshot ID not provided");
    long id;

    try {
      id = Long.parseLong(idParam);
    } catch (NumberFormatException e) {
      throw XRex.error("Invalid snapshot ID: " + idParam);
    }

    if ("get-root".equals(command)) {
      result = sessionManager.getTree(snapshotDetails, id);
    } else if ("filter".equals(command)) {
      String filterParam = getRequiredParameter(request, "filter", "Missing search filter");
      result = sessionManager.searchSnapshot(snapshotDetails, id, filterParam);
    } else if ("expand".equals(command)) {
      String expandParam = getRequiredParameter(request, "expand", "Missing 'expand' parameter");
      result = sessionManager.expandNode(snapshotDetails, id, expandParam);
    } else if ("navigate".equals(command)) {
      String expandParam = getRequiredParameter(request, "expand", "Missing 'expand' parameter");
      result = sessionManager.getSubtree(snapshotDetails, id, expandParam);
    } else {
      result = null;
    }

    return result;
  }

  /**
   * Two expected failures become JSON replies rather than errors. A crossed threshold becomes a
   * SnapshotThresholdCrossedResponse built with the configuration, and running out of memory is
   * logged at info level and returns the response the exception carries.
   */
  private Object handleTakeSnapshot(SnapshotDetails snapshotDetails) {
    try {
      return sessionManager.takeSnapshotWithoutTree(snapshotDetails);
    } catch (SnapshotThresholdCrossed e) {
      return new SnapshotThresholdCrossedResponse(e, configuration);
    } catch (SnapshotOutOfMemoryException e) {
      log.info("handleTakeSnapshot", e);
      return e.response;
    }
  }

  /**
   * Handles failures the same way as handleTakeSnapshot but calls takeSnapshot, the variant that
   * "start" uses.
   */
  private Object handleStart(SnapshotDetails snapshotDetails) {
    try {
      return sessionManager.takeSnapshot(snapshotDetails);
    } catch (SnapshotThresholdCrossed e) {
      return new SnapshotThresholdCrossedResponse(e, configuration);
    } catch (SnapshotOutOfMemoryException e) {
      log.info("handleStart", e);
      return e.response;
    }
  }

  private ResponseBody handleDownload(final SnapshotDetails snapshotDetails) {
    // A callback body writes the zip straight to the response stream when the body is rendered,
    // rather than building it here.
    return new ResponseBody.CallbackBody("application/zip") {

      @Override
      protected void writeSnapshot(XrHttpServletResponse response, OutputStream out) throws IOException {
        // The same base name is used for the download and for the entry inside it, so an archive
        // X.zip holds X.snapshot.
        String fileName = "session-data-" + System.currentTimeMillis();

        response.setHeader("Content-Disposition", "attachment; filename=\"" + fileName + ".zip\"");
        ZipOutputStream zip = new ZipOutputStream(out);

        try {
          ZipEntry entry = new ZipEntry(fileName + ".snapshot");
          zip.putNextEntry(entry);

          // The object stream wraps the zip stream, so the serialized stack is written into the
          // current entry. It is not closed, because closing it would also close the zip and the
          // response stream.
          ObjectOutputStream dataStream = new ObjectOutputStream(zip);
          dataStream.writeObject(sessionManager.getSerializedStack(snapshotDetails));
          zip.flush();
          zip.closeEntry();
        } finally {
          // finish writes the end of the archive without closing out, and it runs even when
          // writing the entry throws.
          zip.finish();
        }
      }
    };
  }

  /**
   * Requires snapshotPath to be configured. The "path" parameter is resolved against it and
   * rejected if it resolves outside that directory. The extension picks the reader: ".zip" goes to
   * loadZip, ".snapshot" goes to loadSnapshotFile, and anything else is an error.
   */
  private ResponseBody loadStored(XrHttpServletRequest request, SnapshotDetails snapshotDetails) {
    if (configuration.snapshotPath == null) {
      throw XRex.error("Unable to load snapshot, please set xrebel.session.snapshot_path property");
    }

    String path = getRequiredParameter(request, "path", "Unable to load snapshot, unspecified snapshot path");
    File file = new File(configuration.snapshotPath, path);

    if (!isWithinSnapshotPath(file)) {
      throw XRex.error("Unable to load snapshot, path is outside of the snapshot directory");
    }

    if (path.endsWith(".zip")) {
      //load from zip
      return loadZip(request, snapshotDetails, file);
    }

    if (path.endsWith(".snapshot")) {
      //just plain serialized snapshot
      return loadSnapshotFile(request, snapshotDetails, file);
    }

    throw XRex.error("Unsupported file type. Only .zip and .snapshot files can be loaded.");
  }

  /**
   * Compares canonical paths, so ".", ".." and symbolic links are resolved before the check. The
   * base gets a trailing separator so that a sibling with the same prefix fails: for base
   * /data/snaps, /data/snaps2/x.zip starts with "/data/snaps" but not with "/data/snaps/". The
   * directory itself also fails, because its canonical form has no trailing separator. A failure
   * to canonicalise becomes an XRex error.
   */
  private boolean isWithinSnapshotPath(File file) {
    try {
      String base = new File(configuration.snapshotPath, ".").getCanonicalPath();
      String target = file.getCanonicalPath();
      if (!base.endsWith(File.separator)) {
        base = base + File.separator;
      }
      return target.startsWith(base);
    } catch (IOException e) {
      throw XRex.error("Unable to load snapshot, error resolving path " + file.getAbsolutePath(), e);
    }
  }

  /**
   * Scans the entries in order and stops at the first one whose name ends in ".snapshot" or
   * ".json". A ".snapshot" entry is deserialized from the zip, which is positioned at that entry,
   * and returned as JSON; filtering applies only when applyFilter is exactly "true". A ".json"
   * entry is streamed back as JavaScript text, reading from the zip that is still open.
   */
  private ResponseBody loadZip(XrHttpServletRequest request, SnapshotDetails snapshotDetails, File file) {
    ZipInputStream zip = null;
    ResponseBody res = null;
    try {
      zip = new ZipInputStream(new FileInputStream(file));
      ZipEntry current = zip.getNextEntry();

      while (current != null && res == null) {
        if (current.getName().endsWith(".snapshot")) {
          OGStackSerialized serialized = sessionManager.readSerializedStack(zip);
          boolean applyFilter = "true".equals(request.getParameter("applyFilter"));
          Object result = sessionManager.takeSnapshotFromStack(snapshotDetails, serialized, applyFilter);
          res = ResponseBody.ofJson(result);
        } else if (current.getName().endsWith(".json")) {
          res = ResponseBody.ofStream("text/javascript;charset=UTF-8", zip);
        }

        // Advancing only while nothing has matched keeps a streaming body positioned on the entry
        // it was given.
        if (res == null)
          current = zip.getNextEntry();
      }

      // res is still null here only after every entry was checked, which includes an empty
      // archive.
      if (res == null)
        throw XRex.error("Unable to load snapshot, zip " + file.getAbsolutePath() + " doesn't contain session snapshot.");

      return res;
    } catch (FileNotFoundException e) {
      throw XRex.error("Unable to load snapshot, error reading file " + file.getAbsolutePath(), e);
    } catch (IOException e) {
      throw XRex.error("Unable to load snapshot, error reading file " + file.getAbsolutePath(), e);
    } catch (ClassNotFoundException e) {
      throw XRex.error("Unable to load snapshot from file " + file.getAbsolutePath(), e);
    } finally {
      // a streaming body still reads from the zip, so it must stay open
      if (res != null && !res.streaming)
        StreamUtils.closeQuietly(zip);
    }
  }

  /**
   * Does the same as the ".snapshot" branch of loadZip, but reads straight from the file.
   */
  private ResponseBody loadSnapshotFile(XrHttpServletRequest request, SnapshotDetails snapshotDetails, File file) {
    try {
      FileInputStream in = new FileInputStream(file);
      OGStackSerialized serialized = sessionManager.readSerializedStack(in);
      boolean applyFilter = "true".equals(request.getParameter("applyFilter"));
      Object result = sessionManager.takeSnapshotFromStack(snapshotDetails, serialized, applyFilter);
      return ResponseBody.ofJson(result);
    } catch (FileNotFoundException e) {
      throw XRex.error("Unable to load snapshot, error reading file " + file.getAbsolutePath(), e);
    } catch (IOException e) {
      throw XRex.error("Unable to load snapshot, error reading file " + file.getAbsolutePath(), e);
    } catch (ClassNotFoundException e) {
      throw XRex.error("Unable to load snapshot from file " + file.getAbsolutePath(), e);
    }
  }


  /**
   * Returns null when the request is null or no HTTP session is found. service then answers
   * NO_SESSION or raises "Session expired". A session that is found is wrapped by the session
   * service, and its value is only logged.
   */
  private SnapshotDetails lookupSession(XrHttpServletRequest request) {
    XrHttpSession httpSession = (request != null) ? ServletRequestReflector.getSession(request, false) : null;

    if (httpSession != null) {
      SessionSnapshot snapshotDetails = sessionManager.wrapSession(httpSession);
      Object id = snapshotDetails.getValue();
      log.debug("Session class is " + httpSession.getClass().getName());
      log.debug("Looked up session for API request, id is " + id + " (" + Platform.identityString(id) + ")");

      return snapshotDetails;
    } else {
      log.debug("Failed to look up session for API request.");
      return null;
    }
  }

  /**
   * Only an absent parameter raises the error; an empty string is returned as it is.
   */
  private String getRequiredParameter(XrHttpServletRequest request, String name, String errorMessage) {
    String result = request.getParameter(name);
    if (result == null) throw XRex.error(errorMessage);
    return result;
  }
}
