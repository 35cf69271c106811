package ca.lanrazo.tenon.api.json;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.PropertyNamingStrategies;

/**
 * The shared Jackson construction for the client. Single point of truth for the wire JSON
 * convention: {@code snake_case} property naming and tolerance of unknown response properties.
 */
public final class JsonMappers {

    /**
     * Static factory only; never instantiated.
     */
    private JsonMappers() {}

    /** A fresh {@link ObjectMapper} configured for the tenon wire format. */
    public static ObjectMapper newObjectMapper() {
        // Each call builds a new mapper; unknown properties are tolerated so that newer server
        // fields do not break decoding.
        return new ObjectMapper()
                .setPropertyNamingStrategy(PropertyNamingStrategies.SNAKE_CASE)
                .configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }
}
