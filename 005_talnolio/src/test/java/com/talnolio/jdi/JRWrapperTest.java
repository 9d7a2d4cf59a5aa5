package com.talnolio.jdi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.intellij.openapi.application.ApplicationManager;
import com.sun.jdi.Bootstrap;
import com.sun.jdi.Field;
import com.sun.jdi.ReferenceType;
import com.sun.jdi.StackFrame;
import com.sun.jdi.ThreadReference;
import com.sun.jdi.VirtualMachine;
import com.sun.jdi.VirtualMachineManager;
import com.sun.jdi.connect.Connector;
import com.sun.jdi.connect.LaunchingConnector;
import com.sun.net.httpserver.HttpServer;
import com.talnolio.javarebel.idea.plugin.JRebelIdeaPlugin;
import com.talnolio.javarebel.idea.plugin.TestIde;
import com.talnolio.javarebel.idea.plugin.debugger.JRebelIdeaDebuggerPlugin;
import com.talnolio.jrebel.idea.di.mirror.JrJbThreadReference;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * Once the IDE has loaded, the plug-in's start (its application service in plugin.xml) puts the
 * wrapper in the place of the JDK's VirtualMachineManager; the VMs it hands out hide the agent's
 * generated members and threads from the debugger, and the IDE's asynchronous frame request gets the frames it asks for.
 */
public class JRWrapperTest {

  private HttpServer backend;

  @Before
  public void setUp() throws Exception {
    backend = TestIde.prepare();
  }

  @After
  public void tearDown() {
    // Stops the debugger part started by the test, then the stub backend, after every test, passed
    // or failed.
    JRebelIdeaDebuggerPlugin.stop();
    backend.stop(0);
  }

  @Test
  public void launchedVmHidesGeneratedFieldsAndAgentThreads() throws Exception {
    ApplicationManager.getApplication().getService(JRebelIdeaPlugin.class);
    // Polls every 200 ms for up to 30 s until the plug-in has loaded and the JDK's manager has
    // been swapped for the wrapper.
    for (long end = System.currentTimeMillis() + 30_000; !JRebelIdeaPlugin.pluginFinishedLoading
        || !(Bootstrap.virtualMachineManager() instanceof JRVirtualMachineManagerImpl); Thread.sleep(200)) {
      assertTrue("the plug-in's start did not finish", System.currentTimeMillis() < end);
    }
    VirtualMachineManager vmm = Bootstrap.virtualMachineManager();
    LaunchingConnector connector = vmm.defaultConnector();
    Map<String, Connector.Argument> args = connector.defaultArguments();
    args.get("main").setValue(JRWrapperDebuggee.class.getName());
    // The debuggee runs with this test's class path, so it can load JRWrapperDebuggee.
    args.get("options").setValue("-cp " + System.getProperty("java.class.path"));
    VirtualMachine vm = connector.launch(args);
    try {
      assertTrue(vm instanceof JRVirtualMachine);
      // A VM started by a launching connector begins suspended; main runs only after this.
      vm.resume();
      List<ReferenceType> types = waitForClass(vm);
      ReferenceType type = types.get(0);
      assertTrue(type instanceof JRReferenceType);

      boolean visible = false;
      for (Field f : type.fields()) {
        assertFalse(f.name(), f.name().startsWith("_jr$"));
        visible |= f.name().equals("visible");
      }
      assertTrue(visible);
      // The field still exists on the wrapped type; only the wrapper's view leaves it out.
      assertNotNull(((JRReferenceType) type).underlying().fieldByName("_jr$SID"));

      // Threads must be suspended for their frames to be read, and the thread list stays fixed
      // while they are.
      vm.suspend();
      for (ThreadReference t : vm.allThreads()) {
        assertFalse(t.name(), t.name().startsWith("rebel-"));
      }
      boolean agentThreadExists = false;
      for (ThreadReference t : ((JRVirtualMachine) vm).underlying().allThreads()) {
        agentThreadExists |= t.name().equals("rebel-worker");
      }
      assertTrue(agentThreadExists);

      ThreadReference main = vm.allThreads().stream().filter(t -> t.name().equals("main")).findFirst().get();
      // Asks for one frame from index 1; it must be the same frame the synchronous call returns.
      List<StackFrame> frames = new JrJbThreadReference((JRThreadReference) main).framesAsync(1, 1).get();
      assertEquals(1, frames.size());
      assertEquals(main.frame(1).location(), frames.get(0).location());
    } finally {
      // Ends the debuggee, which would otherwise sleep for 60 s.
      vm.exit(0);
    }
  }

  /**
   * Tries 100 times, 100 ms apart (about 10 s). The agent thread is looked up on the wrapped VM
   * because the wrapper's thread list hides it.
   */
  private static List<ReferenceType> waitForClass(VirtualMachine vm) throws InterruptedException {
    for (int i = 0; i < 100; i++) {
      List<ReferenceType> types = vm.classesByName(JRWrapperDebuggee.class.getName());
      if (!types.isEmpty()) {
        boolean threadStarted = false;
        for (ThreadReference t : ((JRVirtualMachine) vm).underlying().allThreads()) {
          threadStarted |= t.name().equals("rebel-worker");
        }
        if (threadStarted) {
          return types;
        }
      }
      Thread.sleep(100);
    }
    throw new AssertionError("debuggee did not start");
  }
}
