/*
 * Marks an InvalidRequestException that the HTTP service raises when the server's error
 * description reads "token is wrong", so callers can catch it separately.
 */
package ru.renmevia.transport;

public class SevereInvalidRequestException extends InvalidRequestException {

	public SevereInvalidRequestException() {
		super();
	}

	public SevereInvalidRequestException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public SevereInvalidRequestException(String detailMessage) {
		super(detailMessage);
	}

	public SevereInvalidRequestException(Throwable throwable) {
		super(throwable);
	}
}
