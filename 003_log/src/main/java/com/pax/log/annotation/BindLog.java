/*
 * Marks a type with a logger name; retained in class files but not readable by runtime reflection.
 */
package com.pax.log.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target({ElementType.TYPE})
public @interface BindLog {
    /**
     * 指定日志器名。
     */
    String value();
}
