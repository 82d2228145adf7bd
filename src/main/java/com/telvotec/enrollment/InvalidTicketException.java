/*
 * Network error for an invalid ticket; code -1 from NetworkErrorException.
 */
package com.telvotec.enrollment;

public final class InvalidTicketException extends NetworkErrorException {
    public InvalidTicketException() {
        super("Ticket is invalid");
    }
}
