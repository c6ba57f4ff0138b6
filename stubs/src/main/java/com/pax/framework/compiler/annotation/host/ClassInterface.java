/*
 * Stand-in for an annotation of an outside code-generation framework (not part of this project).
 * It names the class generated for the annotated interface, relative to the interface's package
 * (".generate.JsonStrategy"), and whether that class is a singleton. No processor runs here; the
 * classes it names are ordinary sources (e.g. strategy/generate/JsonStrategy).
 */
package com.pax.framework.compiler.annotation.host;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.TYPE)
public @interface ClassInterface {
    String value();

    boolean isSingleton() default false;
}
