/*
 * Attaches and detaches a p2 provisioning listener on the event bus of every provisioning agent
 * registered as current. Both public methods look up the agents through getEventBuses each time
 * they are called. Removal therefore reaches whichever current agents exist at that moment, and it
 * must be given the same listener instance that was added.
 */
package com.talnolio.xrebel.plugin.lifecycle;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.equinox.internal.provisional.p2.core.eventbus.IProvisioningEventBus;
import org.eclipse.equinox.internal.provisional.p2.core.eventbus.ProvisioningListener;
import org.eclipse.equinox.p2.core.IProvisioningAgent;
import org.osgi.framework.BundleContext;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.ServiceReference;

public class ProvisioningHelper {

  public static void addProvisioningListener(BundleContext context, ProvisioningListener listener) {
    for (IProvisioningEventBus eventBus : getEventBuses(context)) {
      eventBus.addListener(listener);
    }
  }

  public static void removeProvisioningListener(BundleContext context, ProvisioningListener listener) {
    for (IProvisioningEventBus eventBus : getEventBuses(context)) {
      eventBus.removeListener(listener);
    }
  }


  /**
   * Collects one event bus per OSGi service reference to an IProvisioningAgent whose agent.current
   * property is true. When nothing matches, it returns an empty list, so add and remove then do
   * nothing.
   */
  private static List<IProvisioningEventBus> getEventBuses(BundleContext context) {
    List<IProvisioningEventBus> answer = new ArrayList<IProvisioningEventBus>();

    ServiceReference[] refs = getServiceRefs(context);
    if (refs == null) {
      return answer;
    }
    for (ServiceReference ref : refs) {
      IProvisioningAgent agent = (IProvisioningAgent) context.getService(ref);
      // Agents without an event bus service are skipped rather than failing the whole lookup.
      IProvisioningEventBus bus = (IProvisioningEventBus) agent.getService(IProvisioningEventBus.SERVICE_NAME);
      if (bus != null) {
        answer.add(bus);
      }
    }

    return answer;
  }

  private static ServiceReference[] getServiceRefs(BundleContext context) {
    try {
      // The filter is a constant, so InvalidSyntaxException is rethrown unchecked rather than
      // handled. A null result (no matching agents) is left to the caller.
      return context.getServiceReferences(IProvisioningAgent.class.getName(), "(agent.current=true)");
    } catch (InvalidSyntaxException e) {
      throw new RuntimeException(e);
    }
  }

}
