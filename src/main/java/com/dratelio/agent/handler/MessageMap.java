/*
 * Runtime-retained class annotation naming the request type a handler serves, read reflectively by
 * MessageHandlerFactory.
 */
package com.dratelio.agent.handler;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
public @interface MessageMap {
    String type();
    String device() default "";
    String version() default "";
}
