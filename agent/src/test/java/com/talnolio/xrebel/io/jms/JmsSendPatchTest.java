package com.talnolio.xrebel.io.jms;

import com.talnolio.xrebel.JmsClassBytecodeProcessor;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtNewMethod;
import com.talnolio.xrebel.bundled.javassist.Modifier;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The JMS producer processor runs on every subtype of MessageProducer; a sub-interface (javax.jms.QueueSender
 * re-declares send) must stay abstract, else the JVM refuses to define it; implementations get the wrapped send.
 */
public class JmsSendPatchTest {

  @Test
  public void subInterfaceSendStaysAbstractAndImplementationIsWrapped() throws Exception {
    // With true, the system class path is appended, so java.lang types resolve without a JMS jar.
    ClassPool pool = new ClassPool(true);
    // The JMS types exist only as empty interfaces made here, so only send's signature matters.
    CtClass message = pool.makeInterface("javax.jms.Message");
    pool.makeInterface("javax.jms.Destination");
    CtClass sender = pool.makeInterface("javax.jms.QueueSender");
    sender.addMethod(CtNewMethod.abstractMethod(CtClass.voidType, "send", new CtClass[] {message}, null, sender));
    CtClass impl = pool.makeClass("example.jms.Sender");
    impl.addInterface(sender);
    impl.addMethod(CtNewMethod.make("public void send(javax.jms.Message m) { }", impl));

    // The processor runs on every MessageProducer subtype, interfaces included, so the
    // sub-interface goes through it as well.
    new JmsClassBytecodeProcessor().process(pool, null, sender);
    new JmsClassBytecodeProcessor().process(pool, null, impl);

    // An abstract interface method given a body would make the JVM refuse to define the interface.
    assertTrue(Modifier.isAbstract(sender.getDeclaredMethod("send").getModifiers()));
    // The implementation's single send becomes two declared methods once it is wrapped.
    assertEquals(2, impl.getDeclaredMethods().length);
  }
}
