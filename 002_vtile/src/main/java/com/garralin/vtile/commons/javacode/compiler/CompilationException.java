/*
 * Unchecked exception carrying only a message, used to report compilation failures.
 */
package com.garralin.vtile.commons.javacode.compiler;

public class CompilationException extends RuntimeException {
	private static final long serialVersionUID = 5272588827551900536L;

	public CompilationException(String msg) {
		super(msg);
	}
}
