package ca.lanrazo.server.api.http.library;

import ca.lanrazo.server.core.LibraryService;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/** Adapter — builds the is_default / is_user_modified meta map for a library entity. */
final class LibraryMeta {

    private LibraryMeta() {}

    static LibraryJson.MetaLookup of(LibraryService library) {
        return (entityType, id) -> {
            Map<String, Object> meta = new LinkedHashMap<>();
            // A failed lookup never fails the response; both flags are sent as false.
            try {
                meta.put("is_default", library.isDefault(entityType, id));
                meta.put("is_user_modified", library.isUserModified(entityType, id));
            } catch (RuntimeException e) {
                // Lookup failed: report both flags as false.
                meta.put("is_default", false);
                meta.put("is_user_modified", false);
            }
            return meta;
        };
    }

}
