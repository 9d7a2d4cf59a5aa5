/*
 * Adds XrBasicProperties to the Spring AMQP MessageProperties class. Before attaching the
 * interface, it adds a getDeliveryMode method that returns the deliveryMode field as an Integer.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.sdk.rabbitmq.XrBasicProperties;

public class RabbitMQSpringPropertiesPatcher extends InterfaceAddingCBP {

  public RabbitMQSpringPropertiesPatcher() {
    super(XrBasicProperties.class);
  }

  @Override
  protected void addInterface(ClassPool pool, CtClass clazz) throws NotFoundException, CannotCompileException {
    // A null field gives null. Otherwise MessageDeliveryMode.toInt converts the enum value to its
    // number, which is boxed so callers can treat a missing mode as null.
    CtMethod method = CtMethod.make("" +
        "public Integer getDeliveryMode() {" +
        "  if (deliveryMode == null) {" +
        "    return null;" +
        "  }" +
        "  return Integer.valueOf(org.springframework.amqp.core.MessageDeliveryMode.toInt(deliveryMode));" +
        "}", clazz);
    clazz.addMethod(method);

    super.addInterface(pool, clazz);
  }
}
