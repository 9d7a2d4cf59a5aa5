/*
 * Registers bytecode processors with the boot-time services so that JMS classes are changed as
 * they load. Each of eight javax.jms type names is paired with an InterfaceAddingCBP built from
 * its Xr counterpart. Listener and producer implementations each get their own dedicated
 * processor.
 */
package com.talnolio.xrebel.io.jms;

import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.JmsMessageListenerInstrumentor;
import com.talnolio.xrebel.JmsClassBytecodeProcessor;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.sdk.io.jms.XrJmsMessage;
import com.talnolio.xrebel.sdk.io.jms.XrQueue;
import com.talnolio.xrebel.sdk.io.jms.XrTopic;
import com.talnolio.xrebel.sdk.io.jms.messages.XrBytesMessage;
import com.talnolio.xrebel.sdk.io.jms.messages.XrMapMessage;
import com.talnolio.xrebel.sdk.io.jms.messages.XrObjectMessage;
import com.talnolio.xrebel.sdk.io.jms.messages.XrStreamMessage;
import com.talnolio.xrebel.sdk.io.jms.messages.XrTextMessage;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

@Singleton
public class JmsCoreModule implements CoreModule {

  @Override
  public void initialize(BoottimeServices services) {
    // Each entry keys on one exact JMS type name, so a message class matches only the entries for
    // the interfaces it is named under. For example, a TextMessage class is matched on
    // javax.jms.TextMessage, not on javax.jms.Message.
    services.addCBP("javax.jms.Message", new InterfaceAddingCBP(XrJmsMessage.class));
    services.addCBP("javax.jms.Queue", new InterfaceAddingCBP(XrQueue.class));
    services.addCBP("javax.jms.Topic", new InterfaceAddingCBP(XrTopic.class));
    services.addCBP("javax.jms.TextMessage", new InterfaceAddingCBP(XrTextMessage.class));
    services.addCBP("javax.jms.StreamMessage", new InterfaceAddingCBP(XrStreamMessage.class));
    services.addCBP("javax.jms.ObjectMessage", new InterfaceAddingCBP(XrObjectMessage.class));
    services.addCBP("javax.jms.MapMessage", new InterfaceAddingCBP(XrMapMessage.class));
    services.addCBP("javax.jms.BytesMessage", new InterfaceAddingCBP(XrBytesMessage.class));

    // A single instrumentor instance serves implementations of both the standard JMS listener
    // interface and Spring's session-aware listener interface.
    services.addCBPForInterfaceImplementations(new JmsMessageListenerInstrumentor(), "javax.jms.MessageListener",
        "org.springframework.jms.listener.SessionAwareMessageListener");
    // Producers are handled by a different processor from listeners, and only implementations of
    // javax.jms.MessageProducer are matched.
    services.addCBPForInterfaceImplementations(new JmsClassBytecodeProcessor(), "javax.jms.MessageProducer");
  }
}
