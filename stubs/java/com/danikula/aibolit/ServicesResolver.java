// Stand-in for com.danikula.aibolit.ServicesResolver from the Aibolit injection library,
// which is not available from a package registry.
package com.danikula.aibolit;

/**
 * Gives the service of the asked class to fields annotated with
 * {@link com.danikula.aibolit.annotation.InjectService}.
 */
public interface ServicesResolver {

    Object resolve(Class<?> serviceClass);
}
