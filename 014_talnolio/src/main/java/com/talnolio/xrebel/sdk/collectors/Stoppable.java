/*
 * Declares one operation for components that can be told to stop.
 */
package com.talnolio.xrebel.sdk.collectors;

public interface Stoppable {

  public void stop();

}
