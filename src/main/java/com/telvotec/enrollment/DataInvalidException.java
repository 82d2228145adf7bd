/*
 * NetworkErrorException subclass that carries only a fixed message.
 */
package com.telvotec.enrollment;

public final class DataInvalidException extends NetworkErrorException {
	public DataInvalidException() {
		super("Data is invalid.");
	}
}
