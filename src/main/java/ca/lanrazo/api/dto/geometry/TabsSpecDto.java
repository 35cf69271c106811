/*
 * Converts contour tabs between lib-cam Tabs and a flat record keyed by a mode string. from writes
 * the mode in lower case and fills only the fields that mode uses. toLibCam reads the mode
 * case-insensitively and hands off to a per-mode builder. Each builder checks its required fields
 * before calling the matching Tabs factory, while the off mode needs no other field.
 */
package ca.lanrazo.api.dto.geometry;

import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.operation.contour.TabMode;
import ca.lanrazo.cam.operation.contour.Tabs;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;

/**
 * Tabs wire shape: {@code mode} {@code off}, {@code auto} (count +
 * width/height) or {@code manual} (positions + width/height).
 */
public record TabsSpecDto(String mode, @Nullable Integer count, @Nullable Double width,
                          @Nullable Double height, @Nullable List<Vec3> positions) {

    public TabsSpecDto {
        positions = positions == null ? null : List.copyOf(positions); // rejects null positions
    }

    /** Converts lib-cam {@link Tabs} to the wire form. */
    public static TabsSpecDto from(Tabs tabs) {
        // Lower-casing with Locale.ROOT keeps the mode string independent of the default locale.
        String mode = tabs.getMode().name().toLowerCase(java.util.Locale.ROOT);
        if (tabs.getMode() == TabMode.OFF) {
            return new TabsSpecDto(mode, null, null, null, null);
        }
        List<Vec3> positions = tabs.getMode() == TabMode.MANUAL
                ? tabs.getManualPositions().stream().map(Vec3::from).toList() : null;
        return new TabsSpecDto(mode, tabs.getCount(), tabs.getWidth(), tabs.getHeight(), positions);
    }

    /** Converts the wire tabs to lib-cam {@link Tabs}.
     *  Invalid specs throw {@link IllegalArgumentException}. */
    public Tabs toLibCam() {
        // A null mode maps to the empty string and so reaches the default branch, while "AUTO" and
        // "auto" both select auto.
        return switch (mode == null ? "" : mode.toLowerCase(Locale.ROOT)) {
            case "off" -> Tabs.off();
            case "auto" -> toAutoTabs();
            case "manual" -> toManualTabs();
            default -> throw new IllegalArgumentException("tabs.mode must be one of off/auto/manual");
        };
    }

    private Tabs toAutoTabs() {
        if (count == null || width == null || height == null) {
            throw new IllegalArgumentException("auto tabs require count, width, height");
        }
        // Zero is accepted; for example, count 0, width 5 and height 2 gives Tabs.auto(0, 5.0,
        // 2.0).
        if (count < 0) throw new IllegalArgumentException("auto tabs count must be >= 0");
        return Tabs.auto(count, width, height);
    }

    private Tabs toManualTabs() {
        // count is not read here, so a manual spec produced by from, which also carries a count,
        // still converts.
        if (positions == null || positions.isEmpty() || width == null || height == null) {
            throw new IllegalArgumentException("manual tabs require non-empty positions, width, height");
        }
        List<Point3D> pts = new java.util.ArrayList<>(positions.size());
        for (Vec3 p : positions) pts.add(new Point3D(p.x(), p.y(), p.z()));
        return Tabs.manual(pts, width, height);
    }
}
