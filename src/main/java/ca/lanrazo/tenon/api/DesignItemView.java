package ca.lanrazo.tenon.api;

import java.util.List;
import java.util.Map;

/** One cart item + its live readout lines. */
public record DesignItemView(String id, String product, int quantity,
                              Map<String, Object> params,
                              List<Readout> readouts, List<Decal> decals) {}
