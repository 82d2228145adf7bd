/*
 * A NetworkErrorException subtype carrying a fixed message about a wrong province code.
 */
package com.telvotec.enrollment;

public final class WrongStateCodeException extends NetworkErrorException {
	public WrongStateCodeException() {
		super("The province code is wrong.");
	}
}
