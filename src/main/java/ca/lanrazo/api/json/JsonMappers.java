package ca.lanrazo.api.json;

import com.fasterxml.jackson.core.JsonGenerator;
import com.fasterxml.jackson.core.JsonParser;
import com.fasterxml.jackson.databind.DeserializationContext;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;
import com.fasterxml.jackson.databind.SerializerProvider;
import com.fasterxml.jackson.databind.deser.std.StdDeserializer;
import com.fasterxml.jackson.databind.module.SimpleModule;
import com.fasterxml.jackson.databind.ser.std.StdSerializer;

import java.io.IOException;
import java.time.Instant;

/**
 * The shared Jackson construction for the LanraZo server and its client. Single point of truth for
 * the wire JSON convention: {@code snake_case} property naming, tolerance of unknown properties,
 * and instants as ISO-8601 strings.
 */
public final class JsonMappers {

    /**
     * Static factory only; never instantiated.
     */
    private JsonMappers() {}

    /** A fresh {@link ObjectMapper} configured for the LanraZo wire format. */
    public static ObjectMapper newObjectMapper() {
        // Each call builds a new mapper; unknown properties are tolerated so that newer fields on
        // either side do not break decoding.
        return new ObjectMapper()
                .setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false)
                .registerModule(instants());
    }

    /** Job timestamps ({@link Instant}) travel as ISO-8601 strings, e.g. {@code 2024-05-01T12:00:00Z}. */
    private static SimpleModule instants() {
        // One module carries both directions, so a mapper built here writes instants in the same
        // form it reads.
        SimpleModule module = new SimpleModule("lanrazo-instants");
        module.addSerializer(Instant.class, new StdSerializer<>(Instant.class) {
            @Override
            public void serialize(Instant value, JsonGenerator gen, SerializerProvider provider)
                    throws IOException {
                // Instant.toString is UTC with a trailing Z, and fractional seconds appear only
                // when non-zero, in groups of three digits.
                gen.writeString(value.toString());
            }
        });
        module.addDeserializer(Instant.class, new StdDeserializer<>(Instant.class) {
            @Override
            public Instant deserialize(JsonParser p, DeserializationContext ctxt) throws IOException {
                // Text that Instant.parse cannot read fails with its DateTimeParseException rather
                // than a Jackson error.
                return Instant.parse(p.getValueAsString());
            }
        });
        return module;
    }
}
