/*
 * Callback that receives a license to report an installation event.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.licensing.License;

public interface InstallEventListener {

  public void sendInstallEvent(License license);

}
