package com.talnolio.xrebel.sdk.http;

/**
 * Something that can hand out the InjectionManager of the current response (the response
 * interceptor, or an instrumented container response that delegates to it); null when there is
 * none.
 */
public interface InjectionManagerProvider {

  /**
   * May return null, so callers check the result before using it.
   */
  InjectionManager getInjectionManager();
}
