/*
 * Stand-in for the licensing of the class-reloading agent that the IDE plug-in loads (not in the
 * repository). It grants no licence: a key is refused, and a licence server's URL is handed on to
 * the IDE licensing client of 001_com (LeaseManager, LicenseServerClient), whose refusal by the
 * server becomes the failed activation. Found by the IDE client through java.util.ServiceLoader.
 */
package stubs.reloadingagent;

import com.talnolio.javarebel.LeaseManager;
import com.talnolio.javarebel.LicenseServerClient;
import com.talnolio.javarebel.LicenseServerException;

import java.util.UUID;

import org.zeroturnaround.javarebel.Licensing;
import org.zeroturnaround.javarebel.LicensingMessage;

public final class HostLicensing implements Licensing {

  private final String guid = UUID.randomUUID().toString();

  @Override
  public SDKLicenseInfo activateFromKey(String key, String userId) throws ActivationException {
    if (key != null && (key.startsWith("http://") || key.startsWith("https://"))) {
      try {
        new LeaseManager(new LicenseServerClient(key, guid, userId)).acquireLease(null);
      }
      catch (LicenseServerException e) {
        throw new ActivationException(3, e, new LicensingMessage(e.getMessage()));
      }
    }
    throw new ActivationException(3, null, new LicensingMessage("The stand-in agent grants no licence"));
  }
}
