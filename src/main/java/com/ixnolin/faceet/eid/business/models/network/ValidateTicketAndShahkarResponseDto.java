/*
 * Declares no fields, so an instance carries no data and only its type can matter.
 */
package com.ixnolin.faceet.eid.business.models.network;

public final class ValidateTicketAndShahkarResponseDto {


    public ValidateTicketAndShahkarResponseDto() {
    }

}
