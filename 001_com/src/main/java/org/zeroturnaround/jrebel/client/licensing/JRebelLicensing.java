package org.zeroturnaround.jrebel.client.licensing;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.zeroturnaround.javarebel.Licensing;

/**
 * Licensing actions of the IDE client. Every action ends in a {@link LicensingStatus} that the
 * registered listeners receive.
 */
public interface JRebelLicensing {

  List<ActivationFinishedListener> LISTENERS = new CopyOnWriteArrayList<>();

  /**
   * Runs the action; its licence, or its failure, becomes the status that is returned and handed
   * to the listeners.
   */
  <P> LicensingStatus doActivationAction(ActivationAction<P> action, P params);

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
