package com.talnolio.xrebel;

import com.talnolio.xrebel.cbp.BytecodeProcessor;
import com.talnolio.xrebel.modules.DependentModuleStub;
import org.junit.Assume;
import org.junit.Test;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

/**
 * HBase (client 0.98), followed through the code, as no HBase server is served here: the core module HBaseModule
 * binds registers its processors for HTable and HBaseAdmin, and each transforms the real client's class (a processor
 * reports a failure only to the console and leaves the class as it was).
 */
public class HBaseProcessorsTest {

  @Test
  public void processorsTransformTheClientClasses() throws Exception {
    ClassLoader client = HBaseProcessorsTest.class.getClassLoader();
    // Skipped rather than failed when the HBase client is not on the class path.
    Assume.assumeTrue("HBase client 0.98 on the test class path", client.getResource("org/apache/hadoop/hbase/client/HTable.class") != null);
    Map<String, List<BytecodeProcessor>> processors = new HashMap<String, List<BytecodeProcessor>>();
    new HBaseCoreModule().initialize(ModuleTestSupport.recording(processors, new ArrayList<DependentModuleStub<?>>()));
    // One entry per hooked class: HTable and HBaseAdmin.
    assertEquals(2, processors.size());
    for (Map.Entry<String, List<BytecodeProcessor>> hook : processors.entrySet()) {
      // Keys are dotted class names; the resource path needs slashes.
      String name = hook.getKey().replace('.', '/');
      byte[] bytes = ModuleTestSupport.read(client, name + ".class");
      for (BytecodeProcessor processor : hook.getValue()) {
        // A failure shows only on the console and leaves the class as it was, so this check is
        // what catches it.
        assertNotNull(processor + " on " + name, processor.process(client, name, bytes));
      }
    }
  }
}
