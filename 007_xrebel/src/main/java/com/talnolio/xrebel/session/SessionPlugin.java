/*
 * Binds the session plugin's services: object sizes come from the instrumentation-based sizer, and
 * SnapshotSessionService is bound as itself and also serves SessionSnapshotApi.
 */
package com.talnolio.xrebel.session;

import com.talnolio.xrebel.InstrumentationObjectSizer;
import com.talnolio.xrebel.ObjectSizer;
import com.talnolio.xrebel.sdk.XRebelPlugin;
import com.talnolio.xrebel.sdk.XRebelPluginType;

public class SessionPlugin extends XRebelPlugin {

  public SessionPlugin() {
    super(XRebelPluginType.SESSION);
  }

  @Override
  protected void configure() {
    bind(ObjectSizer.class).to(InstrumentationObjectSizer.class);
    bind(SnapshotSessionService.class);
    bind(SessionSnapshotApi.class).to(SnapshotSessionService.class);
  }
}
