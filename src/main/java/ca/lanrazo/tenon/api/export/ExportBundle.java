package ca.lanrazo.tenon.api.export;

import java.util.List;

/** The exported design files, returned inline for the caller to store or download. */
public record ExportBundle(List<ExportedFile> files) {}
