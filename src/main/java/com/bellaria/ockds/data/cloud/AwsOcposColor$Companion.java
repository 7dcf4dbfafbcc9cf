package com.bellaria.ockds.data.cloud;

import kotlinx.serialization.KSerializer;

/**
 * Gives access to the serializer of {@link AwsOcposColor}.
 */
public final class AwsOcposColor$Companion {
    public final KSerializer<AwsOcposColor> serializer() {
        // Always returns the single instance made in the serializer's static initializer.
        return AwsOcposColor$$serializer.INSTANCE;
    }
}
