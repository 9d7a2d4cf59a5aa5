/*
 * Guice singleton that hooks Couchbase support into boot. initialize registers the
 * FrameworkDetectionProcessor as a class processor for all classes, and postInitialize schedules
 * the FrameworkDetector task.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.com.google.inject.Inject;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.modules.PostInitializable;

@Singleton
public class CouchbaseModule implements CoreModule, PostInitializable {

  private final FrameworkDetectionProcessor classRegistry;

  private final FrameworkDetector startupTask;

  @Inject
  public CouchbaseModule(FrameworkDetectionProcessor classRegistry, FrameworkDetector startupTask) {
    this.classRegistry = classRegistry;
    this.startupTask = startupTask;
  }

  @Override
  public void initialize(BoottimeServices services) {
    services.addCBPForAllClasses(classRegistry);
  }

  @Override
  public void postInitialize() {
    startupTask.schedule();
  }

}
