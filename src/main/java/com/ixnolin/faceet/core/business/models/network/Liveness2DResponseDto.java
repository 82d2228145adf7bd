package com.ixnolin.faceet.core.business.models.network;

/**
 * Represent response of Liveness 2D result
 */
public final class Liveness2DResponseDto extends Liveness3DResponseDto {
}
