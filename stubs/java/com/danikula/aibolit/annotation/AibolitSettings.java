// Stand-in for the annotation of the same name from the Aibolit injection library (com.danikula.aibolit),
// which is not available from a package registry. Handled by com.danikula.aibolit.Aibolit.
package com.danikula.aibolit.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Injection settings of a class. With {@code injectSuperclasses = true} the annotated members of its
 * superclasses are injected too (up to the first android.* or java.* class).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface AibolitSettings {

    boolean injectSuperclasses() default false;
}
