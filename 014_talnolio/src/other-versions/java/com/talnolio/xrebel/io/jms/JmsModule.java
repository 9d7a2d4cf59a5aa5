/*
 * Registers boot-time class processors for the JMS API: each javax.jms message, queue and topic
 * type is made to implement its matching Xr* SDK interface. This lets code such as JmsDataBuilder
 * inspect JMS objects through those interfaces and instanceof checks. It also passes implementors
 * of the listener and producer interfaces to dedicated processors.
 */
package com.talnolio.xrebel.io.jms;

import com.talnolio.xrebel.BoottimeServices;
import com.talnolio.xrebel.JmsClassBytecodeProcessor;
import com.talnolio.xrebel.JmsMessageListenerInstrumentor;
import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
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
public class JmsModule implements CoreModule {
//@formatter:off

  @Override
  public void initialize(BoottimeServices btServices) {

    // adds the SDK's Xr* interfaces to the JMS API types
    btServices.addClassProcessor("javax.jms.Message", new InterfaceAddingCBP(XrJmsMessage.class));
    
    // Destinations get interfaces too, since JmsDataBuilder tells queues from topics through
    // XrQueue and XrTopic.
    btServices.addClassProcessor("javax.jms.Queue", new InterfaceAddingCBP(XrQueue.class));
    btServices.addClassProcessor("javax.jms.Topic", new InterfaceAddingCBP(XrTopic.class));
    
    btServices.addClassProcessor("javax.jms.TextMessage", new InterfaceAddingCBP(XrTextMessage.class));
    btServices.addClassProcessor("javax.jms.StreamMessage", new InterfaceAddingCBP(XrStreamMessage.class));
    btServices.addClassProcessor("javax.jms.ObjectMessage", new InterfaceAddingCBP(XrObjectMessage.class));
    btServices.addClassProcessor("javax.jms.MapMessage", new InterfaceAddingCBP(XrMapMessage.class));
    btServices.addClassProcessor("javax.jms.BytesMessage", new InterfaceAddingCBP(XrBytesMessage.class));
    
    // Implementors of both javax.jms.MessageListener and Spring's SessionAwareMessageListener go
    // to the same instrumentor.
    btServices.addImplementorProcessor(new JmsMessageListenerInstrumentor(), "javax.jms.MessageListener", "org.springframework.jms.listener.SessionAwareMessageListener");
    btServices.addImplementorProcessor(new JmsClassBytecodeProcessor(), "javax.jms.MessageProducer");
  }

//@formatter:on
}
