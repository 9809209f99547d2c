/*
 * A checked exception that carries a message and an optional cause.
 */
package com.solrebex.lib;

public class AppException extends Exception {
	private static final long serialVersionUID = 1L;

	public AppException(String message, Throwable cause) {
		super(message, cause);
	}
}
