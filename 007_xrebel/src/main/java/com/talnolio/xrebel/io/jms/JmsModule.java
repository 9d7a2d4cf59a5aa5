/*
 * Sets up JMS instrumentation at boot by registering class bytecode processors with the boot-time
 * services. Each of the eight JMS API types gets an InterfaceAddingCBP carrying the matching Xr
 * interface, and JmsDataBuilder reads messages and destinations through those Xr types with
 * instanceof checks. Listener and producer implementations are then given their own patchers.
 */
package com.talnolio.xrebel.io.jms;

import com.talnolio.xrebel.bundled.com.google.inject.Singleton;
import com.talnolio.xrebel.JmsMessageListenerPatcher;
import com.talnolio.xrebel.JmsSendPatcher;
import com.talnolio.xrebel.sdk.BoottimeServices;
import com.talnolio.xrebel.sdk.io.jms.XrJmsMessage;
import com.talnolio.xrebel.sdk.io.jms.XrQueue;
import com.talnolio.xrebel.sdk.io.jms.XrTopic;
import com.talnolio.xrebel.sdk.io.jms.messages.XrBytesMessage;
import com.talnolio.xrebel.sdk.io.jms.messages.XrMapMessage;
import com.talnolio.xrebel.sdk.io.jms.messages.XrObjectMessage;
import com.talnolio.xrebel.sdk.io.jms.messages.XrStreamMessage;
import com.talnolio.xrebel.sdk.io.jms.messages.XrTextMessage;
import com.talnolio.xrebel.modules.CoreModule;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

@Singleton
public class JmsModule implements CoreModule {

  @Override
  public void initialize(BoottimeServices services) {
    // The registrations below follow the same pattern; a JMS type left out here would no longer
    // match its Xr type, so JmsDataBuilder's checks would fall to their default branches.
    services.addCBP("javax.jms.Message", new InterfaceAddingCBP(XrJmsMessage.class));
    services.addCBP("javax.jms.Queue", new InterfaceAddingCBP(XrQueue.class));
    services.addCBP("javax.jms.Topic", new InterfaceAddingCBP(XrTopic.class));
    services.addCBP("javax.jms.TextMessage", new InterfaceAddingCBP(XrTextMessage.class));
    services.addCBP("javax.jms.StreamMessage", new InterfaceAddingCBP(XrStreamMessage.class));
    services.addCBP("javax.jms.ObjectMessage", new InterfaceAddingCBP(XrObjectMessage.class));
    services.addCBP("javax.jms.MapMessage", new InterfaceAddingCBP(XrMapMessage.class));
    services.addCBP("javax.jms.BytesMessage", new InterfaceAddingCBP(XrBytesMessage.class));

    // One patcher instance covers implementations of both listener interfaces, the plain JMS one
    // and Spring's session-aware one.
    services.addCBPForInterfaceImplementations(new JmsMessageListenerPatcher(), "javax.jms.MessageListener", "org.springframework.jms.listener.SessionAwareMessageListener");
    services.addCBPForInterfaceImplementations(new JmsSendPatcher(), "javax.jms.MessageProducer");
  }
}
