package com.talnolio.jdi;

import com.sun.jdi.VirtualMachine;
import com.sun.jdi.connect.AttachingConnector;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.LaunchingConnector;
import com.sun.jdi.connect.ListeningConnector;
import com.sun.jdi.connect.spi.Connection;
import com.sun.tools.jdi.VirtualMachineManagerImpl;

import java.io.IOException;
import java.util.List;

/**
 * A JDK VM manager that hands out its connectors and VMs wrapped ({@link JRWrapper}); of the type of
 * the JDK's manager singleton (the static field VirtualMachineManagerImpl.vmm, which
 * Bootstrap.virtualMachineManager() answers), so that it can take that singleton's place.
 */
final class JRVirtualMachineManagerImpl extends VirtualMachineManagerImpl {

  /**
   * Every connector and list handed out by the super class goes through wrapManagerValue, so VMs
   * reached through them come back wrapped.
   */
  @Override
  public LaunchingConnector defaultConnector() {
    return (LaunchingConnector) JRWrapper.wrapManagerValue(super.defaultConnector());
  }

  @Override
  public List<LaunchingConnector> launchingConnectors() {
    return wrapped(super.launchingConnectors());
  }

  @Override
  public List<AttachingConnector> attachingConnectors() {
    return wrapped(super.attachingConnectors());
  }

  @Override
  public List<ListeningConnector> listeningConnectors() {
    return wrapped(super.listeningConnectors());
  }

  @Override
  public List<Connector> allConnectors() {
    return wrapped(super.allConnectors());
  }

  @Override
  public List<VirtualMachine> connectedVirtualMachines() {
    return wrapped(super.connectedVirtualMachines());
  }

  /**
   * A VM created directly on a connection is wrapped too. A VM that is already wrapped is returned
   * as it is.
   */
  @Override
  public VirtualMachine createVirtualMachine(Connection connection, Process process) throws IOException {
    return JRWrapper.wrap(super.createVirtualMachine(connection, process));
  }

  /**
   * Erasure makes this cast free. The elements are wrapped connectors or VMs, and they keep the
   * JDI interfaces of what they wrap.
   */
  @SuppressWarnings("unchecked")
  private static <T> List<T> wrapped(List<T> list) {
    return (List<T>) JRWrapper.wrapManagerValue(list);
  }
}
