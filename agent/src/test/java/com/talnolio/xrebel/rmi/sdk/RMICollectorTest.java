package com.talnolio.xrebel.rmi.sdk;

import static org.junit.Assert.assertEquals;

import com.talnolio.xrebel.ScheduledTaskData;
import com.talnolio.xrebel.bundled.com.google.common.base.Optional;
import com.talnolio.xrebel.bundled.com.google.common.base.Supplier;
import com.talnolio.xrebel.collectors.ContextType;
import com.talnolio.xrebel.conf.PropertySource;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.io.IOManager;
import com.talnolio.xrebel.sdk.collectors.CurrentSinks;
import com.talnolio.xrebel.sdk.collectors.RequestContext;
import com.talnolio.xrebel.sdk.io.IOQuery;
import com.talnolio.xrebel.sdk.io.RmiIOQuery;
import com.talnolio.xrebel.sdk.time.Stopwatch;
import com.talnolio.xrebel.traces.StackSnapshot;
import com.talnolio.xrebel.traces.sdk.StackProvider;

import java.io.File;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.ServerSocket;
import java.rmi.Remote;
import java.rmi.RemoteException;
import java.rmi.registry.LocateRegistry;
import java.rmi.registry.Registry;
import java.rmi.server.RemoteObject;
import java.rmi.server.RemoteObjectInvocationHandler;
import java.rmi.server.UnicastRemoteObject;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Assume;
import org.junit.Test;

/**
 * RMI: a real lookup and remote call on a registry bound to 127.0.0.1; the collector is
 * called with what the instrumented registry stub (its RemoteRef on lookup) and
 * RemoteObjectInvocationHandler (RemoteRef.invoke) hand it, inside a profiled request, behind the licence check.
 */
public class RMICollectorTest {

  public interface Greeter extends Remote {
    String greet(String name) throws RemoteException;
  }

  public static class GreeterImpl implements Greeter {
    public String greet(String name) {
      return "hello " + name;
    }
  }

  @Test
  public void lookupAndCallAreRecordedInTheRequest() throws Exception {
    // The agent opens the JDK's RMI internals at run time (ModuleRedefiningTransformer); a test JVM
    // needs --add-opens java.rmi/sun.rmi.server, sun.rmi.transport, sun.rmi.transport.tcp (surefire argLine).
    Assume.assumeTrue(RemoteObject.class.getModule().isOpen("sun.rmi.server", getClass().getModule()));
    // Must be set before exporting, so the exported stubs carry the loopback host.
    System.setProperty("java.rmi.server.hostname", "127.0.0.1");
    int port;
    // createRegistry needs a concrete port, so a free one is found by binding port 0 and then
    // releasing it.
    ServerSocket probe = new ServerSocket(0);
    port = probe.getLocalPort();
    probe.close();
    Registry registry = LocateRegistry.createRegistry(port);
    GreeterImpl impl = new GreeterImpl();
    try {
      // Port 0 exports the object on an anonymous port.
      registry.bind("greeter", UnicastRemoteObject.exportObject(impl, 0));
      RebelConfiguration configuration = new RebelConfiguration(new PropertySource() {
        public String getProperty(String name) {
          return null;
        }
      }, new File(System.getProperty("java.io.tmpdir")));
      IOManager io = new IOManager(configuration, new StackProvider() {
        public StackSnapshot getStackSnapshot() {
          return null;
        }
      }, Optional.absent(), Optional.absent(), Optional.absent());
      RMICollector collector = new RMICollector(io, new IOQueryBuilder(io));

      // The collector records into the current request, so a context must be active around the
      // lookup and the call. It is stopped in finally.
      RequestContext request = CurrentSinks.start(ContextType.HTTP, new Supplier<RequestContext>() {
        public RequestContext get() {
          return new RequestContext(new ScheduledTaskData(0, 0, Object.class), ContextType.HTTP);
        }
      });
      try {
        Registry client = LocateRegistry.getRegistry("127.0.0.1", port);
        Stopwatch lookupTime = new Stopwatch();
        Greeter stub = (Greeter) client.lookup("greeter");
        // The registry stub's RemoteRef is passed as the instrumented registry stub would pass it,
        // with the lookup's own elapsed time.
        collector.registerRemoteObjectLookup("greeter", ((RemoteObject) client).getRef(), stub, lookupTime.stop(), null);

        Stopwatch callTime = new Stopwatch();
        String answer = stub.greet("ann");
        Method greet = Greeter.class.getMethod("greet", String.class);
        // The looked-up stub is a dynamic proxy whose RemoteObjectInvocationHandler holds the
        // RemoteRef that the call went through.
        Object ref = ((RemoteObjectInvocationHandler) Proxy.getInvocationHandler(stub)).getRef();
        collector.registerRemoteObjectInvocation(ref, greet, new Object[] {"ann"}, answer, callTime.stop(), null);
      } finally {
        CurrentSinks.stop(request);
      }

      List<IOQuery> queries = new ArrayList<IOQuery>(request.getElements(IOQuery.class));
      assertEquals(2, queries.size());
      // the collector groups queries by hash code (which includes the registry's random port), so their order varies
      boolean lookupFirst = ((RmiIOQuery) queries.get(0)).lookup != null;
      RmiIOQuery lookup = (RmiIOQuery) queries.get(lookupFirst ? 0 : 1);
      assertEquals("greeter", lookup.lookup.name);
      assertEquals(Arrays.asList(Greeter.class.getName()), lookup.lookup.interfaces);
      RmiIOQuery call = (RmiIOQuery) queries.get(lookupFirst ? 1 : 0);
      assertEquals(Greeter.class.getName(), call.invocation.targetClass);
      assertEquals("greet", call.invocation.targetMethod);
      // Arguments and return values are recorded as quoted string renderings, so "ann" becomes
      // "\"ann\"".
      assertEquals(Arrays.asList("\"ann\""), call.invocation.parameters);
      assertEquals("\"hello ann\"", call.invocation.returnValue);
    } finally {
      // Unexporting with force=true drops pending calls instead of waiting for them, and frees the
      // ports for later tests.
      UnicastRemoteObject.unexportObject(impl, true);
      UnicastRemoteObject.unexportObject(registry, true);
    }
  }
}
