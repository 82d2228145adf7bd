/*
 * BaseException with a fixed message and code 13 that sets eligibleToShowToUser to true.
 */
package com.authentication;

import com.ixnolin.faceet.core.business.exceptions.BaseException;

public final class NationalCodeSerialMismatchException extends BaseException {
	public NationalCodeSerialMismatchException() {
		super("NationalCode and Serial do not match", 13);
		eligibleToShowToUser = true;
	}
}
