/*
 * A TransportException subtype that passes its message and cause straight to the parent, so any
 * handler catching TransportException also catches this one.
 */
package ru.renmevia.transport;

public class InvalidRequestException extends TransportException {

	public InvalidRequestException() {
		super();
	}

	public InvalidRequestException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public InvalidRequestException(String detailMessage) {
		super(detailMessage);
	}

	public InvalidRequestException(Throwable throwable) {
		super(throwable);
	}
}
