package ca.lanrazo.cam.persistence.library;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;

import javax.annotation.Nullable;

/**
 * Small SQL helpers shared by the library mappers: classpath SQL resources and nullable reads.
 */
final class LibrarySql {

    private LibrarySql() {}

    /** The text of a classpath resource (UTF-8), or {@code null} when there is no such resource. */
    @Nullable
    static String loadResource(String name) {
        // ClassLoader resource names take no leading slash and are resolved from the classpath
        // root, e.g. "schema/library.sql".
        try (InputStream in = LibrarySql.class.getClassLoader().getResourceAsStream(name)) {
            // Reads the whole resource into memory and decodes it as UTF-8.
            return in == null ? null : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException("Cannot read resource " + name, e);
        }
    }

    /** Reads a REAL column, returning null for SQL NULL rather than 0.0. */
    @Nullable
    static Double readNullableDouble(ResultSet rs, String column) throws SQLException {
        double v = rs.getDouble(column);
        // wasNull refers to the column read last, so it must come right after getDouble and before
        // any other column is read.
        return rs.wasNull() ? null : v;
    }
}
