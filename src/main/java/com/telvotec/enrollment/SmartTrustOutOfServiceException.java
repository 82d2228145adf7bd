/*
 * NetworkErrorException subclass that carries only a fixed message.
 */
package com.telvotec.enrollment;

public final class SmartTrustOutOfServiceException extends NetworkErrorException {
	public SmartTrustOutOfServiceException() {
		super("Smart trust is out of service.");
	}
}
