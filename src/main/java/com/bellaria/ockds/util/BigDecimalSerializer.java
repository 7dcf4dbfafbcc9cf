package com.bellaria.ockds.util;

import java.math.BigDecimal;

import kotlin.text.CharsKt;
import kotlin.text.StringsKt__StringNumberConversionsJVMKt;

import kotlinx.serialization.KSerializer;
import kotlinx.serialization.descriptors.PrimitiveKind$INT;
import kotlinx.serialization.descriptors.SerialDescriptor;
import kotlinx.serialization.encoding.Decoder;
import kotlinx.serialization.internal.PrimitiveSerialDescriptor;
import kotlinx.serialization.json.JsonDecoder;
import kotlinx.serialization.json.JsonElementKt;
import kotlinx.serialization.json.JsonPrimitive;
import kotlinx.serialization.json.internal.StreamingJsonEncoder;

public final class BigDecimalSerializer implements KSerializer {
    public static final BigDecimalSerializer INSTANCE = new BigDecimalSerializer();
    public static final PrimitiveSerialDescriptor descriptor = CharsKt.PrimitiveSerialDescriptor("BigDecimal", PrimitiveKind$INT.INSTANCE$4);

    @Override
    public final Object deserialize(Decoder decoder) {
        BigDecimal parsed;
        BigDecimal result;
        JsonDecoder jsonDecoder = decoder instanceof JsonDecoder ? (JsonDecoder) decoder : null;
        // Decoders other than JSON must supply the value as a double.
        if (jsonDecoder == null) {
            BigDecimal decimal = BigDecimal.valueOf(decoder.decodeDouble());
            decimal.getClass();
            return decimal;
        }
        // Numbers and numeric strings read alike, since a primitive's content is the same text
        // either way.
        JsonPrimitive jsonPrimitive = JsonElementKt.getJsonPrimitive(jsonDecoder.decodeJsonElement());
        Double doubleOrNull = StringsKt__StringNumberConversionsJVMKt.toDoubleOrNull(jsonPrimitive.getContent());
        if (doubleOrNull != null) {
            double doubleValue = doubleOrNull.doubleValue();
            // valueOf uses the double's shortest decimal form, so 0.1 stays 0.1, but digits past
            // double precision are rounded away.
            result = BigDecimal.valueOf(doubleValue);
            result.getClass();
        } else {
            String content = jsonPrimitive.getContent();
            content.getClass();
            try {
                parsed = StringsKt__StringNumberConversionsJVMKt.isValidFloat$StringsKt__StringNumberConversionsJVMKt(content) ? new BigDecimal(content) : null;
            } catch (NumberFormatException unused) {
                parsed = null;
            }
            // Text no parse accepts, JSON null included, decodes as zero instead of failing.
            if (parsed == null) {
                result = BigDecimal.ZERO;
                result.getClass();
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
    public final void serialize(StreamingJsonEncoder streamingJsonEncoder, Object obj) {
        BigDecimal bigDecimal = (BigDecimal) obj;
        bigDecimal.getClass();
        // Written as a double, so the scale and any digits beyond about 17 significant figures do
        // not survive a round trip.
        streamingJsonEncoder.encodeDouble(bigDecimal.doubleValue());
    }
}
