/*
 * Unchecked exception carrying an optional message; callers need not declare or catch it.
 */
package com.garralin.vtile.exception;

public class Message extends RuntimeException {

	private static final long serialVersionUID = -5290421955286765191L;

	public Message(String msg) {
		super(msg);
	}
	
	public Message() {
	}

}
