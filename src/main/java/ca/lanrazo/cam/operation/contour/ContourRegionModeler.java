package ca.lanrazo.cam.operation.contour;

import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.PolygonConverter;
import ca.lanrazo.cam.toolpath.plan.SweepProfile;
import ca.lanrazo.cam.tools.Tool;
import ca.lanrazo.cam.tools.ToolPreset;
import ca.lanrazo.polygon.EdgeArc;
import ca.lanrazo.polygon.ExecutionStrategy;
import ca.lanrazo.polygon.FillRule;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;
import ca.lanrazo.polygon.PolygonSet;
import ca.lanrazo.polygon.offset.OffsetOptions;
import ca.lanrazo.voxel.StockVolume;
import ca.lanrazo.voxel.Volume;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import javax.annotation.Nullable;

/**
 * Produces the swept region and removal volume of a contour cut for
 * stock simulation.
 * Stateless; instance-specific values are passed as arguments.
 */
final class ContourRegionModeler {
    /**
     * Waste ring added beyond the cutting band. The floor applies when the
     * tool width is near zero.
     */
    private static final double MIN_WASTE_BUFFER_MM = 0.01;
    private static final double WASTE_BUFFER_RATIO = 0.05;

    /** Edges shorter than this (~1 nm) are numerical artefacts and removed. */
    private static final double DEGENERATE_EDGE_MM = 1e-6;

    private ContourRegionModeler() {
    }

    /**
     * The swept region of the contour cut: the corridor between outer and
     * inner offsets of the edge (tool width plus a waste buffer on the cut
     * side), united with the band swept by the tool around its centreline.
     * Returns {@code null} when the edge, tool or region is missing or empty.
     */
    @Nullable
    static PolygonSet region(
            ContourOperation op, double cuttingHeight, ExecutionStrategy strategy) {
        Path edge = op.getEdge().orElse(null);
        if (edge == null) return null;

        ToolPreset preset = op.getToolPreset().orElse(null);
        if (preset == null || op.getProject() == null
                || op.getProject().tools().get(preset.getToolId()) == null) {
            return null;
        }

        Tool tool = op.getProject().tools().get(preset.getToolId());
        // cuttingHeight is used as given here, while the resolver negates a Z depth, so callers
        // pass a height on the tool.
        double toolWidth = tool.getWidthAtHeight(cuttingHeight);
        double toolRadius = toolWidth / 2.0;
        double wasteBuffer = Math.max(MIN_WASTE_BUFFER_MM, toolWidth * WASTE_BUFFER_RATIO);

        double offset = op.resolveOffsetValue();
        ContourSide side = op.resolveSideValue();
        double outerOffset = switch (side) {
            // OUTSIDE widens the band outward from the user offset by a full tool width plus the
            // buffer; INSIDE mirrors it inward.
            case OUTSIDE -> offset + toolWidth + wasteBuffer;
            // ON_LINE splits the width and the buffer evenly on both sides of the line.
            case ON_LINE -> offset + toolRadius + wasteBuffer / 2.0;
            case INSIDE -> offset;
        };
        double innerOffset = switch (side) {
            case OUTSIDE -> offset;
            case ON_LINE -> offset - toolRadius - wasteBuffer / 2.0;
            case INSIDE -> offset - toolWidth - wasteBuffer;
        };

        Polygon edgePoly = PolygonConverter.toPolygon(edge);
        if (edgePoly == null) return null;
        // The edge is forced to CCW so that a positive offset always grows the polygon, whatever
        // the drawing direction.
        PolygonSet edgePolySet = new PolygonSet(edgePoly.ensureCCW());

        OffsetOptions opts = OffsetOptions.defaults().withStrategy(strategy);
        PolygonSet outerRegion = edgePolySet.offset(outerOffset, opts);
        PolygonSet innerRegion = edgePolySet.offset(innerOffset, opts);
        // NON_ZERO keeps overlapping self-intersecting pieces solid instead of letting them cancel
        // out.
        PolygonSet corridor = outerRegion.difference(innerRegion, FillRule.NON_ZERO);

        // Band swept by the tool: centreline ± tool radius
        double centerOffset = ContourOperation.computeTotalOffset(side, toolRadius, offset);
        PolygonSet centerline = edgePolySet.offset(centerOffset, opts);
        // Centreline offset by +r minus centreline offset by -r gives a band 2r wide around the
        // tool centre, covering corners the corridor misses.
        PolygonSet sweptBand = edgePolySet.offset(centerOffset + toolRadius, opts)
                .difference(centerline.offset(-toolRadius, opts), FillRule.NON_ZERO);

        PolygonSet region = stripDegenerateVertices(corridor.union(sweptBand, FillRule.NON_ZERO));
        return region.isEmpty() ? null : region;
    }

    /**
     * Drops vertices whose outgoing edge is shorter than
     * {@link #DEGENERATE_EDGE_MM}; polygons left with fewer than two vertices
     * are dropped. Returns {@code set} itself when nothing needed changing.
     */
    private static PolygonSet stripDegenerateVertices(PolygonSet set) {
        List<Polygon> cleaned = new ArrayList<>();
        boolean changed = false;
        for (Polygon poly : set.polygons()) {
            List<Point> verts = poly.vertices();
            int n = verts.size();
            List<Point> keptVerts = new ArrayList<>(n);
            List<EdgeArc> keptArcs = new ArrayList<>(n);
            boolean anyArc = false;
            for (int i = 0; i < n; i++) {
                Point cur = verts.get(i);
                // The modulo wraps the last vertex to the first, so the closing edge is checked
                // too.
                Point next = verts.get((i + 1) % n);
                // Removing the vertex that starts the short edge keeps the next vertex, so the
                // outline moves by less than the tolerance.
                if (Math.hypot(cur.x() - next.x(), cur.y() - next.y()) < DEGENERATE_EDGE_MM) continue;
                keptVerts.add(cur);
                EdgeArc arc = poly.edgeArc(i);
                // The arc is kept with its start vertex, so the two lists stay aligned index by
                // index.
                keptArcs.add(arc);
                anyArc |= arc != null;
            }
            if (keptVerts.size() == n) {
                cleaned.add(poly);
                continue;
            }
            changed = true;
            // A polygon left with 0 or 1 vertices has no area; changed is still set, so the set is
            // rebuilt without it.
            if (keptVerts.size() < 2) continue; // too few vertices left
            cleaned.add(anyArc
                    ? new Polygon(keptVerts, keptArcs)
                    : new Polygon(keptVerts));
        }
        return changed ? new PolygonSet(cleaned) : set;
    }

    /**
     * The volume to subtract for this contour cut: a V groove over the region
     * for pure-cone tools, a tapered-ball pocket for tools with a corner
     * radius, otherwise a plain prism between the start and end depths.
     */
    @Nullable
    static Volume volume(ContourOperation op, StockVolume stockVolume,
            double cuttingHeight, ExecutionStrategy strategy, Supplier<SweepProfile> sweepSupplier) {
        PolygonSet region = region(op, cuttingHeight, strategy);
        if (region == null) return null;

        Double startDepth = op.resolveStartDepthValue();
        Double endDepth = op.resolveEndDepthValue();
        double sd = startDepth != null ? startDepth : 0;
        // With no end depth, the cut goes down by cuttingHeight below zero.
        double ed = endDepth != null ? endDepth : -cuttingHeight;
        // min and max make the volume correct even if start and end depths are given in reverse
        // order.
        double topZ = Math.max(sd, ed);
        double maxDepth = topZ - Math.min(sd, ed);

        SweepProfile profile = vGrooveProfile(op, sweepSupplier);
        if (profile != null && maxDepth > 0) {
            // Cone half-angle from its radius growth per mm of depth.
            double halfAngle = Math.atan(profile.radiusPerMm());
            // A flat profile gives halfAngle 0, so it falls through to the prism.
            if (halfAngle > 0) {
                return stockVolume.vGroove(region, topZ, halfAngle, maxDepth);
            }
        }

        // Tools with a corner radius: rounded-corner pocket along the centreline.
        Volume rounded = roundedContourVolume(op, stockVolume, sd, ed, cuttingHeight, strategy);
        if (rounded != null) return rounded;

        return stockVolume.polygon(region, Math.min(sd, ed), topZ);
    }

    /**
     * Rounded-corner volume for a tool with a corner radius: a thin band
     * around the tool centreline swept by a
     * {@linkplain StockVolume#taperedBallPocket tapered-ball} cutter between
     * the top and bottom depths.
     *
     * <p>Returns {@code null} (caller uses the plain prism) when the edge or
     * tool is missing, the tool has no corner radius, the depth range is zero
     * or the band is empty.
     */
    @Nullable
    private static Volume roundedContourVolume(ContourOperation op, StockVolume stockVolume,
            double sd, double ed, double cuttingHeight, ExecutionStrategy strategy) {
        Path edge = op.getEdge().orElse(null);
        if (edge == null) return null;
        ToolPreset preset = op.getToolPreset().orElse(null);
        if (preset == null || op.getProject() == null) return null;
        Tool tool = op.getProject().tools().get(preset.getToolId());
        if (tool == null) return null;
        SweepProfile profile = tool.getSweepProfile();
        double ballRadius = profile.cornerRadius();
        // 1e-6 matches the threshold used by vGrooveProfile, so a tool counts as either a cone or
        // a corner-radius tool, never both.
        if (ballRadius <= 1e-6) return null; // no corner radius
        double topZ = Math.max(sd, ed);
        double bottomZ = Math.min(sd, ed);
        if (topZ - bottomZ <= 0) return null; // zero-depth contour removes nothing

        double toolRadius = tool.getWidthAtHeight(cuttingHeight) / 2.0;
        double centreOffset = ContourOperation.computeTotalOffset(op.resolveSideValue(), toolRadius, op.resolveOffsetValue());

        Polygon edgePoly = PolygonConverter.toPolygon(edge);
        if (edgePoly == null) return null;
        PolygonSet edgePolySet = new PolygonSet(edgePoly.ensureCCW());

        // Thin band around the tool centreline, at least half a voxel cell
        // on each side.
        double halfBand = Math.max(0.5 * stockVolume.getResolution(), 1e-4);
        OffsetOptions opts = OffsetOptions.defaults().withStrategy(strategy);
        PolygonSet outer = edgePolySet.offset(centreOffset + halfBand, opts);
        PolygonSet inner = edgePolySet.offset(centreOffset - halfBand, opts);
        PolygonSet band = outer.difference(inner, FillRule.NON_ZERO);
        if (band.isEmpty()) return null;

        double taperHalfAngle = Math.atan(profile.radiusPerMm());
        return stockVolume.taperedBallPocket(band, topZ, bottomZ, ballRadius, taperHalfAngle);
    }

    /**
     * The sweep profile when the op's tool is a pure cone (no corner radius),
     * otherwise {@code null}.
     */
    @Nullable
    private static SweepProfile vGrooveProfile(ContourOperation op, Supplier<SweepProfile> sweepSupplier) {
        ToolPreset preset = op.getToolPreset().orElse(null);
        if (preset == null || op.getProject() == null
                || op.getProject().tools().get(preset.getToolId()) == null) {
            return null;
        }
        SweepProfile profile = sweepSupplier.get();
        // The cone test reads the supplied profile, not the tool's own getSweepProfile() as
        // roundedContourVolume does.
        boolean isCone = profile.radiusPerMm() > 1e-6 && profile.cornerRadius() <= 1e-6;
        return isCone ? profile : null;
    }
}
