/*
 * Wires framework detection into startup. initialize attaches a FrameworkClassProcessor to all
 * classes so that matching logging classes are recorded, and postInitialize starts the detector's
 * periodic reporting. As a singleton, one instance serves both hooks.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.sdk.modules.CoreModule;
import com.talnolio.xrebel.sdk.modules.CoreModulePostInit;

@Singleton
public class DetectFrameworkModule implements CoreModule, CoreModulePostInit {
  private final FrameworkDetector detector;

  @Inject
  public DetectFrameworkModule(FrameworkDetector detector) {
    this.detector = detector;
  }

  @Override
  public void initialize(BoottimeServices services) {
    services.addCBPForAllClasses(new FrameworkClassProcessor(detector));
  }

  @Override
  public void postInitialize() {
    detector.start();
  }
}
