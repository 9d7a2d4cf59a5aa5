/*
 * Guice bindings for the session plugin: class filtering, object sizing, the blacklist types and
 * the snapshot service.
 */
package com.talnolio.xrebel.session;

import com.talnolio.xrebel.ClassFilter;
import com.talnolio.xrebel.ClassFilterImpl;
import com.talnolio.xrebel.InstrumentationObjectSizer;
import com.talnolio.xrebel.ObjectSizer;
import com.talnolio.xrebel.SessionBlacklist;
import com.talnolio.xrebel.modules.XRebelPluginModule;
import com.talnolio.xrebel.modules.XRebelPluginType;

public class SessionModule extends XRebelPluginModule {
  public SessionModule() {
    super(XRebelPluginType.SESSION);
  }

  @Override
  protected void configure() {
    bind(ClassFilter.class).to(ClassFilterImpl.class);
    bind(ObjectSizer.class).to(InstrumentationObjectSizer.class);

    bind(SessionBlacklistConfig.class);
    bind(SessionBlacklist.class);
    bind(SessionManager.class);
    // SessionManager is annotated @Singleton, so injecting either SessionService or SessionManager
    // yields the same instance.
    bind(SessionService.class).to(SessionManager.class);
  }
}
