package ca.lanrazo.api.dto.library;

import java.util.List;

/** A generated material-tuning test-grid: the cells for a sweep configuration. */
public record MaterialTuningGridResponse(String projectId, String mode, List<GridCellDto> cells) {}
