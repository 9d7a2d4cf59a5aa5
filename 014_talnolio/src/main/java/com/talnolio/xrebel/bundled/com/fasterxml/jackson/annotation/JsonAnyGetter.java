package com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marker annotation that indicates that the annotated method
 * is to be used as "getter for any properties" to use for serialization.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.ANNOTATION_TYPE, ElementType.METHOD, ElementType.FIELD})
@JacksonAnnotation
public @interface JsonAnyGetter
{
    /**
     * Optional property that indicates whether annotation is active or not; default
     * value is "true" to indicate it is active; but can be set to false to
     * effectively disable it.
     */
    public boolean enabled() default true;
}
