package com.lorvelix.utils.recorder;

public final class RecorderModule$$ExternalSyntheticApiModelOutline0 {
}
