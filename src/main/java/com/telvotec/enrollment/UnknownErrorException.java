/*
 * A NetworkErrorException subtype carrying a fixed message for an unknown error.
 */
package com.telvotec.enrollment;

public final class UnknownErrorException extends NetworkErrorException {
	public UnknownErrorException() {
		super("An unknown error happened.");
	}
}
