// Stand-in for the IntelliJ Platform API (not served by any registry): a light service, served without a plugin.xml registration.
package com.intellij.openapi.components;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface Service {
    Level[] value() default {};

    enum Level { APP, PROJECT }
}
