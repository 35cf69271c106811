package ca.lanrazo.tenon.api.export;

import java.util.List;

/** The directory an export was written into and the names of the files written there. */
public record ExportManifest(String dir, List<String> files) {
    public ExportManifest {
        // A null list becomes empty and any other list is copied immutably, so callers never get
        // null or a live mutable list.
        files = files == null ? List.of() : List.copyOf(files);
    }
}
