/*
 * Makes the Spring AMQP Message class implement XrSpringRabbitMessage. It first adds
 * __xr__getProperties, which returns the messageProperties field cast to XrBasicProperties, and
 * then lets the base class attach the interface.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.sdk.rabbitmq.XrBasicProperties;
import com.talnolio.xrebel.sdk.rabbitmq.XrSpringRabbitMessage;

public class RabbitMQSpringMessagePatcher extends InterfaceAddingCBP {
  public RabbitMQSpringMessagePatcher() {
    super(XrSpringRabbitMessage.class);
  }

  @Override
  protected void addInterface(ClassPool pool, CtClass clazz) throws NotFoundException, CannotCompileException {
    // The cast depends on MessageProperties carrying XrBasicProperties, the interface given to
    // RabbitMQSpringPropertiesPatcher.
    CtMethod method = CtMethod.make("public " + XrBasicProperties.class.getName() + " " + "__xr__getProperties() {" +
        "  return (" + XrBasicProperties.class.getName() + ") messageProperties;" +
        "}", clazz);
    clazz.addMethod(method);

    // The method is added first so the class already has it when the interface is attached.
    super.addInterface(pool, clazz);
  }

}
