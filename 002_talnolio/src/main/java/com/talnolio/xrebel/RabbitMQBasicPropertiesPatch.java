/*
 * A bytecode processor that makes a loaded properties class implement XrBasicProperties, after
 * first adding a getDeliveryMode method built from the class's deliveryMode field.
 */
package com.talnolio.xrebel;

import com.talnolio.xrebel.util.cbp.InterfaceAddingCBP;

import com.talnolio.xrebel.bundled.javassist.CannotCompileException;
import com.talnolio.xrebel.bundled.javassist.ClassPool;
import com.talnolio.xrebel.bundled.javassist.CtClass;
import com.talnolio.xrebel.bundled.javassist.CtMethod;
import com.talnolio.xrebel.bundled.javassist.NotFoundException;
import com.talnolio.xrebel.sdk.rabbitmq.XrBasicProperties;

public class RabbitMQBasicPropertiesPatch extends InterfaceAddingCBP {

    public RabbitMQBasicPropertiesPatch() {
        super(XrBasicProperties.class);
    }

    @Override
    protected void addInterface(ClassPool pool, CtClass cc) throws NotFoundException, CannotCompileException {
        // The injected body reads a deliveryMode field on the patched class and converts it with
        // Spring AMQP's MessageDeliveryMode.toInt, returning null when the field is unset.
        // Compiling it needs both that field and Spring AMQP.
        CtMethod m = CtMethod.make(
                "public Integer getDeliveryMode() {" +
                "  if (deliveryMode == null) {" +
                "    return null;" +
                "  }" +
                "  return Integer.valueOf(org.springframework.amqp.core.MessageDeliveryMode.toInt(deliveryMode));" +
                "}", cc);
        cc.addMethod(m);
        // The method is added before delegating to super.addInterface, so it already exists when
        // the interface handling runs.
        super.addInterface(pool, cc);
    }
}
