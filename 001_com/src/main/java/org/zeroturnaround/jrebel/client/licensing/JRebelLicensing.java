package org.zeroturnaround.jrebel.client.licensing;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingMessage;

/**
 * Licensing actions of the IDE client. Every action ends in a {@link LicensingStatus} that the
 * registered listeners receive.
 */
public interface JRebelLicensing {

  /**
   * Copy-on-write, so a listener may add or remove listeners while being notified. As an interface
   * field it is public, static and final.
   */
  List<ActivationFinishedListener> LISTENERS = new CopyOnWriteArrayList<>();

  /**
   * Runs the action; its licence, or its failure, becomes the status that is returned and handed
   * to the listeners.
   */
  <P> LicensingStatus doActivationAction(ActivationAction<P> action, P params);

  /** Registers a trial through the trial registration service; its key, if any, is activated by the agent's licensing. */
  default LicensingStatus registerTrial(TrialRegistrationFormData formData) {
    // The agent's licensing is passed as it is, possibly null.
    return new HeadlessTrialAPI().registerTrial(formData, Watcher.getInstance().getLicensing(), this);
  }

  /** Activates an activation code, or a licence server's URL with the user's email. */
  default LicensingStatus activateLicenseToken(String token, String email) {
    // The token may be a code or a server URL; the email is passed on either way.
    return doActivationAction(key -> agentLicensing().activateFromKey(key, email), token);
  }

  /** Activates the key in a licence file. */
  default LicensingStatus activateLicenseFile(File licenseFile) {
    return doActivationAction(file -> {
      String key;
      try {
        // Trimmed, so a trailing newline in the file is not part of the key.
        key = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).trim();
      }
      catch (IOException e) {
        // A failed read shares fault code 3 with missing licensing.
        throw new Licensing.ActivationException(3, e, new LicensingMessage("Cannot read " + file + ": " + e.getMessage()));
      }
      return agentLicensing().activateFromKey(key, null);
    }, licenseFile);
  }

  /** The agent's licensing; an activation without one fails. */
  static Licensing agentLicensing() throws Licensing.ActivationException {
    // Looked up inside the action, so its absence becomes a failed status rather than an exception
    // to the caller.
    Licensing licensing = Watcher.getInstance().getLicensing();
    if (licensing == null) {
      throw new Licensing.ActivationException(3, null, new LicensingMessage("No licensing available"));
    }
    return licensing;
  }

  /** Headers that tell a remote server which IDE syncs and, with a licence in force, whether it is an evaluation. */
  static Map<String, String> getAdditionalHeadersForRemotingRequest(Licensing.SDKLicenseInfo licenseInfo, String ide) {
    Map<String, String> headers = new LinkedHashMap<>();
    // Insertion order is kept. The evaluation header appears only with licence info.
    headers.put("Remoting-Ide", ide);
    if (licenseInfo != null) {
      headers.put("Remoting-Evaluation", String.valueOf(licenseInfo.isEvaluation()));
    }
    return headers;
  }

  static void addActivationFinishedListener(ActivationFinishedListener listener) {
    LISTENERS.add(listener);
  }

  static void removeActivationFinishedListener(ActivationFinishedListener listener) {
    LISTENERS.remove(listener);
  }

  interface ActivationAction<P> {
    Licensing.SDKLicenseInfo activate(P params) throws Licensing.ActivationException;
  }

  interface ActivationFinishedListener {
    void onActivationFinished(LicensingStatus licensingStatus);
  }
}
