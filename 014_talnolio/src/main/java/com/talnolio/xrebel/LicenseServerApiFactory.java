/*
 * Guice assisted-injection factory building a LicenseServerApi for a server URL and user id.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.assistedinject.Assisted;

public interface LicenseServerApiFactory {

  public abstract LicenseServerApi createApi(
      @Assisted("url") String servlerUrl,
      @Assisted("uid") String uid);

}
