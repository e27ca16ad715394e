/*
 * A checked exception whose four constructors pass message and cause to Exception unchanged.
 */
package ru.renmevia.transport;

public class TransportException extends Exception {

	public TransportException() {
		super();
	}

	public TransportException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public TransportException(String detailMessage) {
		super(detailMessage);
	}

	public TransportException(Throwable throwable) {
		super(throwable);
	}
}
