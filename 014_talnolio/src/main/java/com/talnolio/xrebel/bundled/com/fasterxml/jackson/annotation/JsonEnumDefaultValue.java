package com.talnolio.xrebel.bundled.com.fasterxml.jackson.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation that may be used to annotate a Enum constant property
 * as a default value to use if any unrecognized values encountered when
 * deserializing a JSON property value into enums.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.ANNOTATION_TYPE, ElementType.FIELD})
@JacksonAnnotation
public @interface JsonEnumDefaultValue
{
}
