/*
 * NetworkErrorException with a fixed message, used by TicketVerifyObserver for
 * ShahkarMatchException error names.
 */
package com.telvotec.enrollment;

public final class NationalCodePhoneMismatchException extends NetworkErrorException {
	public NationalCodePhoneMismatchException() {
		super("National code and phone number is not related");
	}
}
