/*
 * Converts BigDecimal values for kotlinx.serialization, writing them as doubles and reading them
 * leniently. With a JSON decoder the element's raw content is parsed, so bare numbers and quoted
 * numeric strings are both accepted, while other decoders are read as a plain double.
 */
package com.bellaria.ockds.util;

import java.math.BigDecimal;

import kotlin.text.StringsKt;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.PrimitiveKind;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.descriptors.SerialDescriptorsKt;
import kotlinx.serialization.json.JsonDecoder;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonPrimitive;
import kotlinx.serialization.encoding.Encoder;

public final class BigDecimalSerializer implements KSerializer<BigDecimal> {
    public static final BigDecimalSerializer INSTANCE = new BigDecimalSerializer();
    public static final SerialDescriptor descriptor = SerialDescriptorsKt.PrimitiveSerialDescriptor("BigDecimal", PrimitiveKind.STRING.INSTANCE);

    @Override
    public final BigDecimal deserialize(Decoder decoder) {
        BigDecimal parsed;
        BigDecimal result;
        JsonDecoder jsonDecoder = decoder instanceof JsonDecoder ? (JsonDecoder) decoder : null;
        if (jsonDecoder == null) {
            return BigDecimal.valueOf(decoder.decodeDouble());
        }
        // A JsonNull primitive has the content "null", which fails both parses below and so yields
        // ZERO.
        JsonPrimitive jsonPrimitive = JsonElementKt.getJsonPrimitive(jsonDecoder.decodeJsonElement());
        Double doubleOrNull = StringsKt.toDoubleOrNull(jsonPrimitive.getContent());
        if (doubleOrNull != null) {
            // BigDecimal.valueOf goes through Double.toString, so "0.1" becomes exactly 0.1 rather
            // than the full binary expansion of the double.
            result = BigDecimal.valueOf(doubleOrNull.doubleValue());
        } else {
            try {
                parsed = StringsKt.toBigDecimalOrNull(jsonPrimitive.getContent());
            } catch (NumberFormatException unused) {
                parsed = null;
            }
            if (parsed == null) {
                // Content that neither parse accepts becomes zero instead of failing the decode.
                result = BigDecimal.ZERO;
            } else {
                result = parsed;
            }
        }
        return result;
    }

    @Override
    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public final void serialize(Encoder encoder, BigDecimal value) {
        // Only double precision is kept, so a value with more significant digits than a double
        // holds comes back rounded on the next read.
        encoder.encodeDouble(value.doubleValue());
    }
}
