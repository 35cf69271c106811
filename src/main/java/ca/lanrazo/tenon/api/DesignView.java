package ca.lanrazo.tenon.api;

import ca.lanrazo.tenon.api.cam.CamSettings;

import java.util.List;
import java.util.Map;

/** A design (stock + cart + CAM settings). {@code revision} is the design's edit version. */
public record DesignView(String id, int revision, Map<String, Object> stock, List<DesignItemView> items, CamSettings cam) {}
