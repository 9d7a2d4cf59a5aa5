/*
 * Makes a Spring AMQP message class implement XrSpringRabbitMessage by adding __xr__getProperties,
 * which returns the class's messageProperties field cast to XrBasicProperties.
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

public class RabbitMQSpringMessagePatch extends InterfaceAddingCBP {

    public RabbitMQSpringMessagePatch() {
        super(XrSpringRabbitMessage.class);
    }

    @Override
    protected void addInterface(ClassPool pool, CtClass cc) throws NotFoundException, CannotCompileException {
        // Compiling this needs a messageProperties field on the class. At runtime the cast throws
        // unless the value is null or its class implements XrBasicProperties, which
        // RabbitMQBasicPropertiesPatch adds.
        CtMethod m = CtMethod.make(
                "public " + XrBasicProperties.class.getName() + " __xr__getProperties() {" +
                "  return (" + XrBasicProperties.class.getName() + ") messageProperties;" + 
                "}", cc);
        // The method is added before delegating to super.addInterface.
        cc.addMethod(m);
        super.addInterface(pool, cc);
    }
}
