// Stand-in for com.danikula.aibolit.InjectingException from the Aibolit injection library,
// which is not available from a package registry.
package com.danikula.aibolit;

/**
 * Thrown when an injection can't be done: a missing view, a view or method of the wrong type,
 * a service nobody resolves.
 */
public class InjectingException extends RuntimeException {

    public InjectingException(String message) {
        super(message);
    }

    public InjectingException(String message, Throwable cause) {
        super(message, cause);
    }
}
