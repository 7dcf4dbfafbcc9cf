/*
 * Converts AwsOcposColor to and from a structured format with three double fields named red, green
 * and blue. Decoding reads keys in any order and records in a bitmask which ones arrived. It
 * passes that mask to the color's constructor, which puts 0.0 in any field not seen. Encoding
 * writes a field only when it is non-zero or the format asks for defaults, so decoding the output
 * gives back an equal color.
 */
package com.bellaria.ockds.data.cloud;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.UnknownFieldException;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.CompositeDecoder;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.internal.DoubleSerializer;
import kotlinx.serialization.internal.GeneratedSerializer;
import kotlinx.serialization.internal.PluginGeneratedSerialDescriptor;
import kotlinx.serialization.encoding.CompositeEncoder;
import kotlinx.serialization.encoding.Encoder;

/**
 * Serializer for {@link AwsOcposColor}; components equal to 0.0 are left out
 * unless defaults are to be encoded.
 */
public final class AwsOcposColor$$serializer implements GeneratedSerializer<AwsOcposColor> {
    public static final AwsOcposColor$$serializer INSTANCE;
    public static final PluginGeneratedSerialDescriptor descriptor;

    @Override
    public final AwsOcposColor deserialize(Decoder decoder) {
        CompositeDecoder composite = decoder.beginStructure(descriptor);
        boolean decoding = true;
        // Bit 1 is set for red, 2 for green and 4 for blue, so input holding only green and blue
        // gives 6.
        int seenFields = 0;
        double red = 0.0;
        double green = 0.0;
        double blue = 0.0;
        while (decoding) {
            int index = composite.decodeElementIndex(descriptor);
            // No more keys in this object.
            if (index == CompositeDecoder.DECODE_DONE) {
                decoding = false;
            } else if (index == 0) {
                red = composite.decodeDoubleElement(descriptor, 0);
                seenFields |= 1;
            } else if (index == 1) {
                green = composite.decodeDoubleElement(descriptor, 1);
                seenFields |= 2;
            } else if (index == 2) {
                blue = composite.decodeDoubleElement(descriptor, 2);
                seenFields |= 4;
            } else {
                // An index outside 0 to 2 fails the whole decode.
                throw new UnknownFieldException(index);
            }
        }
        composite.endStructure(descriptor);
        return new AwsOcposColor(seenFields, red, green, blue);
    }

    @Override
    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public final void serialize(Encoder encoder, AwsOcposColor color) {
        double blue = color.blue;
        double green = color.green;
        double red = color.red;
        CompositeEncoder composite = encoder.beginStructure(descriptor);
        // Double.compare treats -0.0 as different from 0.0, so a negative zero is still written
        // while a plain 0.0 is skipped.
        if (composite.shouldEncodeElementDefault(descriptor, 0) || Double.compare(red, 0.0) != 0) {
            composite.encodeDoubleElement(descriptor, 0, red);
        }
        if (composite.shouldEncodeElementDefault(descriptor, 1) || Double.compare(green, 0.0) != 0) {
            composite.encodeDoubleElement(descriptor, 1, green);
        }
        if (composite.shouldEncodeElementDefault(descriptor, 2) || Double.compare(blue, 0.0) != 0) {
            composite.encodeDoubleElement(descriptor, 2, blue);
        }
        composite.endStructure(descriptor);
    }

    @Override
    public final KSerializer<?>[] childSerializers() {
        return new KSerializer[]{DoubleSerializer.INSTANCE, DoubleSerializer.INSTANCE, DoubleSerializer.INSTANCE};
    }

    static {
        INSTANCE = new AwsOcposColor$$serializer();
        // The element count of 3 must match the addElement calls below and the indices 0 to 2 used
        // in deserialize and serialize.
        descriptor = new PluginGeneratedSerialDescriptor("com.bellaria.ockds.data.cloud.AwsOcposColor", INSTANCE, 3);
        // The true flag marks each element optional, so decoding accepts input where it is absent
        // and the constructor supplies the default.
        descriptor.addElement("red", true);
        descriptor.addElement("green", true);
        descriptor.addElement("blue", true);
    }
}
