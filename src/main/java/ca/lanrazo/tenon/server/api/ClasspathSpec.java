package ca.lanrazo.tenon.server.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLMapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

/** Reads a YAML document bundled on the classpath and renders it as JSON. */
final class ClasspathSpec {

    private ClasspathSpec() {}

    /**
     * The classpath resource {@code resource}, parsed as YAML and written out as JSON.
     *
     * @throws IllegalStateException when the resource is not on the classpath
     * @throws UncheckedIOException  when it cannot be read or parsed
     */
    static String loadAsJson(String resource) {
        // A name without a leading "/" resolves relative to this class's package.
        try (InputStream in = ClasspathSpec.class.getResourceAsStream(resource)) {
            if (in == null) {
                // When the stream is null, try-with-resources closes nothing. This exception is
                // not caught by the IOException branch.
                throw new IllegalStateException(resource + " not found on classpath");
            }
            // Every call reads and parses the resource again, and nothing is cached.
            JsonNode tree = new YAMLMapper().readTree(in);
            return new ObjectMapper().writeValueAsString(tree);
        } catch (IOException e) {
            throw new UncheckedIOException("failed to read " + resource, e);
        }
    }
}
