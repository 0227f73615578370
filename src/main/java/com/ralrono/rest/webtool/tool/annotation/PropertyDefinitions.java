/*
 * Runtime-retained type annotation that holds several property definitions in one array.
 */
package com.ralrono.rest.webtool.tool.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface PropertyDefinitions {
    
    PropertyDefinition[] properties();
}
