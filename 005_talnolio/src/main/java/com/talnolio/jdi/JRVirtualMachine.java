package com.talnolio.jdi;

import com.sun.jdi.VirtualMachine;

/**
 * A debuggee VM as the IDE's debugger sees it through the wrapper: members, classes and threads
 * that the agent generates are hidden (see {@link JRWrapper}).
 */
public interface JRVirtualMachine extends VirtualMachine {
  /** The wrapped VM. */
  VirtualMachine underlying();
}
