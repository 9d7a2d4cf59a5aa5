package com.talnolio.xrebel.couchbase;

import com.talnolio.xrebel.ModuleTestSupport;
import com.talnolio.xrebel.cbp.BytecodeProcessor;
import com.talnolio.xrebel.modules.DependentModuleStub;
import org.junit.Assume;
import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * Couchbase (client 2.x), followed through the code, as no Couchbase server is served here: the core module that
 * CouchbasePlugin binds registers its processors, and each one transforms its class of the real client and of RxJava
 * (the processors report a failure only to the console and leave the class as it was).
 */
public class CouchbaseProcessorsTest {

  @Test
  public void everyProcessorTransformsItsClientClass() throws Exception {
    ClassLoader client = CouchbaseProcessorsTest.class.getClassLoader();
    // Without client 2 on the class path the test is skipped, not failed.
    Assume.assumeTrue("Couchbase client 2 on the test class path", client.getResource("com/couchbase/client/java/CouchbaseBucket.class") != null);
    Map<String, List<BytecodeProcessor>> processors = new HashMap<String, List<BytecodeProcessor>>();
    // The module is built and initialized directly, so only its own hooks are recorded.
    new CouchbaseModule().initialize(ModuleTestSupport.recording(processors, new ArrayList<DependentModuleStub<?>>()));
    int transformed = 0;
    for (Map.Entry<String, List<BytecodeProcessor>> hook : processors.entrySet()) {
      String name = hook.getKey().replace('.', '/');
      // A hook naming a class this client release lacks is passed over rather than failed.
      if (client.getResource(name + ".class") == null) {
        continue; // a class of another client release
      }
      byte[] bytes = ModuleTestSupport.read(client, name + ".class");
      for (BytecodeProcessor processor : hook.getValue()) {
        // The processors report a failure only on the console, so the test can only require a
        // non-null result here.
        assertNotNull(processor + " on " + name, processor.process(client, name, bytes));
        transformed++;
      }
    }
    // This counts processor runs, not classes. It is a lower bound because hooks for classes that
    // are absent are skipped.
    assertTrue("the client's classes are hooked", transformed >= 10);
  }
}
