package com.talnolio.xrebel.orm;

import com.talnolio.xrebel.ModuleTestSupport;
import com.talnolio.xrebel.cbp.BytecodeProcessor;
import com.talnolio.xrebel.conf.PropertySource;
import com.talnolio.xrebel.conf.RebelConfiguration;
import com.talnolio.xrebel.modules.DependentModuleStub;
import org.junit.Assume;
import org.junit.Test;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

/**
 * ORM: the processors the ORM plug-in's core module registers transform the real Hibernate 5.4 classes they name
 * (session, stateless session, queries, transaction, criteria, procedure calls); a processor that fails reports it only
 * to the console and leaves the class as it was.
 */
public class HibernateProcessorsTest {

  @Test
  public void processorsTransformTheHibernateClasses() throws Exception {
    ClassLoader client = HibernateProcessorsTest.class.getClassLoader();
    Assume.assumeTrue("Hibernate 5.4 on the test class path", client.getResource("org/hibernate/internal/SessionImpl.class") != null);
    // The property source answers null for every name, so each setting takes its default.
    RebelConfiguration conf = new RebelConfiguration(new PropertySource() {
      public String getProperty(String name) {
        return null;
      }
    }, new File(System.getProperty("java.io.tmpdir")));
    Map<String, List<BytecodeProcessor>> processors = new HashMap<String, List<BytecodeProcessor>>();
    // recording fills the map with each class name the module hooks and that class's processors,
    // instead of registering them with an agent.
    new HibernateOrmModule(conf).initialize(ModuleTestSupport.recording(processors, new ArrayList<DependentModuleStub<?>>()));
    int transformed = 0;
    for (Map.Entry<String, List<BytecodeProcessor>> hook : processors.entrySet()) {
      String name = hook.getKey().replace('.', '/');
      if (client.getResource(name + ".class") == null) {
        continue; // a class of another Hibernate generation
      }
      // The bytes are read once per class. Every processor is given these same original bytes, not
      // the output of the one before.
      byte[] bytes = ModuleTestSupport.read(client, name + ".class");
      for (BytecodeProcessor processor : hook.getValue()) {
        // The message names both the processor and the class, so a failure points at one of them.
        assertNotNull(processor + " on " + name, processor.process(client, name, bytes));
        transformed++;
      }
    }
    // Requiring at least 10 keeps a class path where most hooked classes are missing from passing
    // with almost nothing checked. The count is the failure message.
    assertTrue(String.valueOf(transformed), transformed >= 10);
  }
}
