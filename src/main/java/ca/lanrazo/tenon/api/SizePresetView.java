package ca.lanrazo.tenon.api;

import java.util.Map;

/** A size preset offered by a product, with its parameter values. */
public record SizePresetView(String id, String label, Map<String, Object> params) {}
