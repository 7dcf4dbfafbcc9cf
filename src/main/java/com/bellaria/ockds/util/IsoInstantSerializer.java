/*
 * Converts Instant values for kotlinx.serialization as seconds from the Apple reference date,
 * written as a double. Reading accepts that number bare or as a quoted string, and also an ISO
 * date-time string with an offset. Content that none of these parse decodes as the current time
 * rather than failing.
 */
package com.bellaria.ockds.util;

import java.time.Instant;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;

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

public final class IsoInstantSerializer implements KSerializer<Instant> {
    public static final IsoInstantSerializer INSTANCE = new IsoInstantSerializer();
    public static final DateTimeFormatter isoFormatter = DateTimeFormatter.ISO_DATE_TIME;
    public static final SerialDescriptor descriptor = SerialDescriptorsKt.PrimitiveSerialDescriptor("AppleDate", PrimitiveKind.DOUBLE.INSTANCE);

    // Apple timestamps count seconds from 2001-01-01T00:00:00Z.
    public static Instant fromAppleSeconds(double d) {
        // Adding 978307200 moves the value to Unix seconds, so d = 1.5 gives 978307201 s plus
        // 500,000,000 ns.
        double epochSeconds = d + 978307200.0d;
        // The cast truncates toward zero, so before 1970 the fraction is negative: an epochSeconds
        // of -0.5 gives 0 s and -500,000,000 ns, which Instant.ofEpochSecond normalizes.
        long wholeSeconds = (long) epochSeconds;
        return Instant.ofEpochSecond(wholeSeconds, (long) ((epochSeconds - wholeSeconds) * 1.0E9d));
    }

    @Override
    public final Instant deserialize(Decoder decoder) {
        Instant parsed;
        JsonDecoder jsonDecoder = decoder instanceof JsonDecoder ? (JsonDecoder) decoder : null;
        if (jsonDecoder == null) {
            return fromAppleSeconds(decoder.decodeDouble());
        }
        JsonPrimitive jsonPrimitive = JsonElementKt.getJsonPrimitive(jsonDecoder.decodeJsonElement());
        Double doubleOrNull = StringsKt.toDoubleOrNull(jsonPrimitive.getContent());
        if (doubleOrNull != null) {
            return fromAppleSeconds(doubleOrNull.doubleValue());
        }
        String content = jsonPrimitive.getContent();
        try {
            // ISO_DATE_TIME leaves the offset optional, but OffsetDateTime needs one, so a local
            // date-time without an offset ends in the catch and then in Instant.now().
            parsed = OffsetDateTime.parse(content, isoFormatter).toInstant();
        } catch (Throwable th) {
            parsed = null;
        }
        if (parsed != null) {
            return parsed;
        }
        return Instant.now();
    }

    @Override
    public final SerialDescriptor getDescriptor() {
        return descriptor;
    }

    @Override
    public final void serialize(Encoder encoder, Instant instant) {
        // This inverts fromAppleSeconds, so the reference instant plus 0.25 s encodes as 0.25.
        encoder.encodeDouble((instant.getEpochSecond() + (instant.getNano() / 1.0E9d)) - 978307200.0d);
    }
}
