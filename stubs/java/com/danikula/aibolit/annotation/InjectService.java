// Stand-in for the annotation of the same name from the Aibolit injection library (com.danikula.aibolit),
// which is not available from a package registry. Handled by com.danikula.aibolit.Aibolit.
package com.danikula.aibolit.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Injects the service of the field's type, as given by the resolvers registered with
 * {@link com.danikula.aibolit.Aibolit#addServicesResolver}.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface InjectService {
}
