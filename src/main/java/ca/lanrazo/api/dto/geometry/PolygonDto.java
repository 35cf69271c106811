package ca.lanrazo.api.dto.geometry;

import ca.lanrazo.polygon.EdgeArc;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Polygon ring as a list of vertices plus parallel edge arcs. The edge-arc
 * entries are null for straight-line edges and an {@link EdgeArcDto} for
 * arc edges; the list is empty when the ring has no arcs.
 */
public record PolygonDto(List<Vec2> vertices, List<EdgeArcDto> edgeArcs) {
    /**
     * Vertices reject null entries; edge arcs are copied another way because null entries there
     * mark straight edges.
     */
    public PolygonDto {
        vertices = List.copyOf(vertices);
        edgeArcs = edgeArcs == null ? List.of() : Collections.unmodifiableList(new ArrayList<>(edgeArcs));
    }

    static PolygonDto from(Polygon ring) {
        List<Point> verts = ring.vertices();
        List<Vec2> serialisedVerts = new ArrayList<>(verts.size());
        for (Point p : verts) {
            serialisedVerts.add(new Vec2(p.x(), p.y()));
        }
        List<EdgeArcDto> arcs;
        // A ring with no arcs sends an empty list instead of a list of nulls.
        if (!ring.hasArcs()) {
            arcs = List.of();
        } else {
            // One entry per vertex, so entry i describes the edge that starts at vertex i; for
            // example, four vertices with one arc edge give three nulls and one arc.
            int n = verts.size();
            arcs = new ArrayList<>(n);
            for (int i = 0; i < n; i++) {
                if (ring.edgeToArc(i) != null) {
                    EdgeArc ea = ring.edgeArc(i);
                    arcs.add(new EdgeArcDto(new Vec2(ea.center().x(), ea.center().y()), ea.clockwise()));
                } else {
                    arcs.add(null);
                }
            }
        }
        return new PolygonDto(serialisedVerts, arcs);
    }
}
