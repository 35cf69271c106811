package ca.lanrazo.tenon.api;

import java.util.List;

/** One product in the add-component list, with the size presets it offers. */
public record ProductSummary(String id, List<SizePresetView> sizePresets) {}
