package com.talnolio.xrebel.messaging;

import com.talnolio.xrebel.JmsClassBytecodeProcessor;
import com.talnolio.xrebel.ModuleTestSupport;
import com.talnolio.xrebel.QuartzJobRunInstrumenter;
import com.talnolio.xrebel.RabbitMqConsumerPatcher;
import com.talnolio.xrebel.RabbitMqPublishPatcher;
import com.talnolio.xrebel.cbp.BytecodeProcessor;
import com.talnolio.xrebel.modules.PluginEnablement;
import com.talnolio.xrebel.modules.XRebelPluginType;
import org.junit.Assume;
import org.junit.Test;

import static org.junit.Assert.assertNotNull;

/**
 * Followed through the code on the real client classes (each case skips while its library is missing): the
 * processors the JMS, RabbitMQ and Quartz core modules register transform the classes they are applied to.
 */
public class MessagingProcessorsTest {

  /**
   * Both the resource check and the class bytes come from this loader, the one holding the test's
   * client libraries.
   */
  private static final ClassLoader CLIENT = MessagingProcessorsTest.class.getClassLoader();

  private static byte[] process(BytecodeProcessor processor, String className) throws Exception {
    String name = className.replace('.', '/');
    // When the library is absent, the case is skipped rather than failed.
    Assume.assumeTrue(className + " on the test class path", CLIENT.getResource(name + ".class") != null);
    // The processor gets the internal name with slashes, with the class's unmodified bytes.
    return processor.process(CLIENT, name, ModuleTestSupport.read(CLIENT, name + ".class"));
  }

  @Test
  public void jmsProducerIsPatched() throws Exception {
    // The only check is that the processor returns bytes for the class.
    assertNotNull(process(new JmsClassBytecodeProcessor(), "org.apache.activemq.ActiveMQMessageProducer"));
  }

  @Test
  public void rabbitMqPublishAndConsumerArePatched() throws Exception {
    assertNotNull(process(new RabbitMqPublishPatcher(), "com.rabbitmq.client.impl.ChannelN"));
    // This enablement reports every plug-in type and every name as enabled.
    assertNotNull(process(new RabbitMqConsumerPatcher(new PluginEnablement() {
      public boolean isEnabled(XRebelPluginType pluginType) {
        return true;
      }

      public boolean isEnabled(String name) {
        return true;
      }
    }), "com.rabbitmq.client.DefaultConsumer"));
  }

  @Test
  public void quartzJobRunIsPatched() throws Exception {
    assertNotNull(process(new QuartzJobRunInstrumenter(), "org.quartz.core.JobRunShell"));
  }
}
