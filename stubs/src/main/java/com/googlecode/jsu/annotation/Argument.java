// Stand-in for JSU's Argument annotation (the plug-in's host), written for this project from its callers.
package com.googlecode.jsu.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Marks a validator field filled from the module argument of that name. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Argument {
    String value() default "";
}
