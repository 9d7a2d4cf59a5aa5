/*
 * Makes Spring AMQP's Message implement XrSpringRabbitMessage by adding __xr__getProperties, which
 * returns its messageProperties field cast to XrBasicProperties. The cast depends on
 * MessageProperties having been given XrBasicProperties by RabbitMqSpringPropertiesPatcher, which
 * RabbitMqCoreModule registers alongside this one.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.sdk.rabbitmq.XrBasicProperties;
import com.talnolio.xrebel.sdk.rabbitmq.XrSpringRabbitMessage;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

public class RabbitMqSpringMessagePatcher extends InterfaceAddingCBP {

  public RabbitMqSpringMessagePatcher() {
    super(XrSpringRabbitMessage.class);
  }

  @Override
  protected void addInterface(ClassPool cc, CtClass clazz) throws NotFoundException, CannotCompileException {
    // The accessor is added before super.addInterface, so the method exists when the class is
    // declared to implement the interface.
    clazz.addMethod(CtMethod.make("" +
      "public " + XrBasicProperties.class.getName() + " __xr__getProperties() {" +
      "  return (" + XrBasicProperties.class.getName() + ") messageProperties;" +
      "}", clazz
    ));
    super.addInterface(cc, clazz);
  }
}
