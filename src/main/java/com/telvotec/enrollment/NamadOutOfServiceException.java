/*
 * A NetworkErrorException with a fixed message and no cause.
 */
package com.telvotec.enrollment;

public final class NamadOutOfServiceException extends NetworkErrorException {
	public NamadOutOfServiceException() {
		super("Namad is out of service.");
	}
}
