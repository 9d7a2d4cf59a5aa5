package org.zeroturnaround.jrebel.client.nightly;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.json.JSONObject;
import org.zeroturnaround.jrebel.client.config.JRebelConfiguration;
import org.zeroturnaround.jrebel.client.logger.Log;
import org.zeroturnaround.jrebel.client.spi.JRebelClientSettings;
import org.zeroturnaround.jrebel.client.startup.SharedScheduler;

/**
 * Switches the external agent to the latest nightly build. The build service at the URL of the
 * system property rebel.ide.nightly_url answers {"version": ..., "url": ...}, where url is a zip
 * that holds jrebel.jar; it is unpacked into nightly-&lt;version&gt; under the temp directory. Without
 * that setting no build info can be had and the switch stays disabled.
 */
public class NightlyDownloadManager {

  private static final Log log = Log.getInstance(NightlyDownloadManager.class);
  /**
   * There is one instance per IDE, so every button and dialog sees the same download flag and last
   * answer.
   */
  private static final NightlyDownloadManager INSTANCE = new NightlyDownloadManager();

  static final String URL_PROPERTY = "rebel.ide.nightly_url";
  static final String FOLDER_PREFIX = "nightly-";
  static final String AGENT_JAR = "jrebel.jar";

  /**
   * The first value says whether the button is enabled. The second is its tooltip.
   */
  public static final Pair<Boolean, String> BUTTON_STATE_CANNOT_GET_BUILD_INFO = Pair.of(false, "Cannot get the nightly build info");
  public static final Pair<Boolean, String> BUTTON_STATE_DOWNLOAD_IN_PROGRESS = Pair.of(false, "Download in progress");
  public static final Pair<Boolean, String> BUTTON_STATE_ALREADY_LATEST = Pair.of(false, "The latest nightly build is in use");

  /** Whether the button back to the stable agent is shown and can be pressed. */
  public enum StableButtonState {
    NOT_VISIBLE(false, false),
    VISIBLE_DISABLED(true, false),
    VISIBLE_ENABLED(true, true);

    private final boolean visible;
    private final boolean enabled;

    StableButtonState(boolean visible, boolean enabled) {
      this.visible = visible;
      this.enabled = enabled;
    }

    public boolean isVisible() {
      return visible;
    }

    public boolean isEnabled() {
      return enabled;
    }
  }

  /**
   * Both fields are written on the scheduler thread and read by the UI, hence volatile.
   */
  private volatile NightlyDto lastResponse;
  private volatile boolean downloading;

  public static NightlyDownloadManager getInstance() {
    return INSTANCE;
  }

  /** The answer of the last lookup; null until one succeeded. */
  public NightlyDto getLastResponse() {
    return lastResponse;
  }

  /** Looks up the latest nightly build in the background. */
  public void refresh(NightlyLookupListener listener) {
    SharedScheduler.getExecutor().execute(() -> {
      NightlyDto dto = lookup();
      if (dto != null) {
        listener.gotResponse(dto);
      } else {
        listener.gotError();
      }
    });
  }

  private NightlyDto lookup() {
    String url = System.getProperty(URL_PROPERTY);
    // Without the property there is no lookup, and listeners get gotError.
    if (url == null || url.isEmpty()) {
      return null;
    }
    try (InputStream in = new URL(url).openStream()) {
      JSONObject json = new JSONObject(IOUtils.toString(in, StandardCharsets.UTF_8));
      // A missing version or url key throws and counts as a failed lookup. A failed lookup keeps
      // the earlier answer in lastResponse.
      lastResponse = new NightlyDto(json.getString("version"), json.getString("url"));
      return lastResponse;
    }
    catch (Exception e) {
      log.info("Nightly build lookup failed: {}", e.toString());
      return null;
    }
  }

  public String getDownloadConfirmationTextForSwing(NightlyDto dto) {
    return "<html>The agent will be switched to the nightly build " + dto.getVersion()
        + ".<br>Nightly builds are not tested as thoroughly as releases.</html>";
  }

  public String getNightlyButtonText(JRebelClientSettings.AgentSelection selection) {
    return selection == JRebelClientSettings.AgentSelection.GRIFFIN ? "Switch to nightly build" : "Update to latest nightly build";
  }

  /** Enabled with a tooltip, or disabled with the reason. */
  public Pair<Boolean, String> canStartDownloadOrGetDisabledTooltip(File externalAgent) {
    // The answer is read once, so the checks below agree even if a lookup replaces it meanwhile.
    NightlyDto dto = lastResponse;
    // A running download outranks every other state.
    if (downloading) {
      return BUTTON_STATE_DOWNLOAD_IN_PROGRESS;
    }
    if (dto == null) {
      return BUTTON_STATE_CANNOT_GET_BUILD_INFO;
    }
    // Paths are compared as File objects. The external agent counts as already in use only when it
    // is exactly nightly-<version>/jrebel.jar under the temp directory.
    if (externalAgent != null && externalAgent.equals(agentJar(dto))) {
      return BUTTON_STATE_ALREADY_LATEST;
    }
    return Pair.of(true, "Download the nightly build " + dto.getVersion());
  }

  /** The way back to the stable agent is offered while the external agent is a nightly build. */
  public StableButtonState getStableUpdateButtonState(File externalAgent, File embeddedAgent) {
    // An absent agent, the embedded one, or one outside the nightly folders offers no way back.
    if (externalAgent == null || externalAgent.equals(embeddedAgent) || !isNightly(externalAgent)) {
      return StableButtonState.NOT_VISIBLE;
    }
    // Whenever the button is visible, it is enabled.
    return StableButtonState.VISIBLE_ENABLED;
  }

  /** Downloads and unpacks the latest nightly build in the background. */
  public void downloadLatest(NightlySetupListener listener) {
    SharedScheduler.getExecutor().execute(() -> download(listener));
  }

  private void download(NightlySetupListener listener) {
    // The flag is set before the first state, so the button reports a download in progress. The
    // finally block clears it on every exit, including cancel and error.
    downloading = true;
    try {
      listener.onStateChange(NightlyDownloadState.NEW);
      listener.onStateChange(NightlyDownloadState.CHECKING_LATEST_VERSION);
      // The build is looked up again rather than taken from lastResponse, so the newest one is
      // fetched.
      NightlyDto dto = lookup();
      if (dto == null) {
        listener.onStateChange(NightlyDownloadState.ERROR);
        return;
      }
      // Cancellation is checked only between stages. A copy already running is not interrupted.
      if (listener.isCancelled()) {
        listener.onStateChange(NightlyDownloadState.CANCELLED);
        return;
      }
      listener.onStateChange(NightlyDownloadState.DOWNLOADING);
      // The finally block below deletes the zip whether unpacking succeeds or fails.
      Path zip = Files.createTempFile("jrebel-nightly", ".zip");
      try {
        try (InputStream in = new URL(dto.getUrl()).openStream()) {
          Files.copy(in, zip, StandardCopyOption.REPLACE_EXISTING);
        }
        if (listener.isCancelled()) {
          listener.onStateChange(NightlyDownloadState.CANCELLED);
          return;
        }
        listener.onStateChange(NightlyDownloadState.EXTRACTING);
        File folder = agentJar(dto).getParentFile();
        // For version 7.1-b42 the files go to <temp>/nightly-7.1-b42. A second download of the
        // same version overwrites files already there.
        unzip(zip, folder.toPath());
      }
      finally {
        Files.deleteIfExists(zip);
      }
      File agent = agentJar(dto);
      // jrebel.jar has to sit at the top level of the zip. Anything else ends in ERROR after
      // unpacking.
      if (!agent.isFile()) {
        log.info("The nightly build {} holds no {}", dto.getVersion(), AGENT_JAR);
        listener.onStateChange(NightlyDownloadState.ERROR);
        return;
      }
      // The listener learns of the agent before COMPLETE, as NightlySetupListener promises.
      listener.onAgentReady(agent);
      listener.onStateChange(NightlyDownloadState.COMPLETE);
    }
    catch (IOException | RuntimeException e) {
      log.info("Nightly build download failed: {}", e.toString());
      listener.onStateChange(NightlyDownloadState.ERROR);
    }
    finally {
      downloading = false;
    }
  }

  private static void unzip(Path zip, Path folder) throws IOException {
    try (ZipInputStream in = new ZipInputStream(Files.newInputStream(zip))) {
      for (ZipEntry entry; (entry = in.getNextEntry()) != null; ) {
        // Normalizing first turns a name like a/../../x into a path outside the folder. The check
        // below then rejects it.
        Path target = folder.resolve(entry.getName()).normalize();
        // One such entry fails the whole unpacking, and files written before it stay.
        if (!target.startsWith(folder)) {
          throw new IOException("Entry outside the folder: " + entry.getName());
        }
        if (entry.isDirectory()) {
          Files.createDirectories(target);
        } else {
          // Parent directories are created because a zip may list files without entries for their
          // directories.
          Files.createDirectories(target.getParent());
          // Copying from the ZipInputStream reads only the current entry's bytes.
          Files.copy(in, target, StandardCopyOption.REPLACE_EXISTING);
        }
      }
    }
  }

  private static File agentJar(NightlyDto dto) {
    return new File(new File(nightlyRoot(), FOLDER_PREFIX + dto.getVersion()), AGENT_JAR);
  }

  private static File nightlyRoot() {
    return JRebelConfiguration.getDefault().getTempDirectory();
  }

  private static boolean isNightly(File agent) {
    File folder = agent.getAbsoluteFile().getParentFile();
    // A nightly agent sits in a nightly-* folder directly under the temp directory. Both sides are
    // made absolute so that relative paths compare equal.
    return folder != null && folder.getName().startsWith(FOLDER_PREFIX) && nightlyRoot().getAbsoluteFile().equals(folder.getParentFile());
  }
}
