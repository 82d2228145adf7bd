/*
 * NetworkErrorException subclass that carries only a fixed message.
 */
package com.telvotec.enrollment;

public final class PersonDeadException extends NetworkErrorException {
    public PersonDeadException() {
		super("Person is dead");
    }
}
