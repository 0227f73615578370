/*
 * Runtime-retained field annotation describing one configurable property. Only propertyName and
 * required have no default, and values are delimited by a comma unless set otherwise.
 */
package com.ralrono.rest.webtool.tool.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface PropertyDefinition{

    String propertyName();
    String humanName() default "";
    boolean required();
    String description() default "";
    String defaultValue() default "";
    String exampleValue() default "";
    String[] acceptedValues() default {};
    String delimiter() default ",";
    String regexValidator() default "";
    /**
     * When true on a crawling command's field, the metaclass local name is appended to the
     * property name.
     */
    boolean suffixed() default false;
    
    boolean encrypted() default false;
    String group() default "";

}
