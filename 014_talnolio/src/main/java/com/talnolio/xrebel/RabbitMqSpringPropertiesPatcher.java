/*
 * Makes Spring AMQP's MessageProperties implement XrBasicProperties by adding a getDeliveryMode
 * that returns the delivery mode as an Integer.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.sdk.rabbitmq.XrBasicProperties;
import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

public class RabbitMqSpringPropertiesPatcher extends InterfaceAddingCBP {

  public RabbitMqSpringPropertiesPatcher() {
    super(XrBasicProperties.class);
  }

  @Override
  protected void addInterface(ClassPool cc, CtClass clazz) throws NotFoundException, CannotCompileException {
    // The generated getDeliveryMode maps Spring's MessageDeliveryMode to its integer code through
    // MessageDeliveryMode.toInt, and returns null when the field is unset so RabbitMessage omits
    // the pair.
    clazz.addMethod(CtMethod.make("" +
        "public Integer getDeliveryMode() {" +
        "  if (deliveryMode == null) {" +
        "    return null;" +
        "  }" +
        "  return Integer.valueOf(org.springframework.amqp.core.MessageDeliveryMode.toInt(deliveryMode));" +
      "}", clazz
    ));
    super.addInterface(cc, clazz);
  }
}
