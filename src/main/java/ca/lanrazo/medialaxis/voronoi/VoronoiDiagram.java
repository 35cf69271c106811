package ca.lanrazo.medialaxis.voronoi;

import ca.lanrazo.medialaxis.event.CircleEvent;
import ca.lanrazo.medialaxis.event.SiteEvent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Output of {@link VoronoiBuilder}: cells (one per site, indexed by sorted site index while the
 * diagram is built), vertices and half-edges, linked as a half-edge structure.
 *
 * <p>The builder reports each new bisector through insertNewEdge and each circle event through the
 * five-argument insertNewEdge; build then drops zero-length edges and vertices left without
 * edges, and closes the cell boundaries around infinite edges.
 */
public class VoronoiDiagram {

    /** Vertices closer than this many ulps on both axes are one vertex. */
    private static final int VERTEX_EQUALITY_ULPS = 128;

    /**
     * A cell's position in this list must equal its site's sortedIndex, because newBisector looks
     * cells up by that index.
     */
    private final List<VoronoiCell> cells = new ArrayList<>();
    private final List<VoronoiVertex> vertices = new ArrayList<>();
    private final List<VoronoiEdge> edges = new ArrayList<>();

    /** The two half-edges of a new bisector, one for each of its sites. */
    public static final class EdgePair {
        public final VoronoiEdge first;
        public final VoronoiEdge second;

        EdgePair(final VoronoiEdge first, final VoronoiEdge second) {
            this.first = first;
            this.second = second;
        }
    }

    /** Returns the half-edges; twins follow each other (edge 2k and 2k+1). */
    public List<VoronoiEdge> edges() {
        return Collections.unmodifiableList(edges);
    }

    /** Records the cell of the only site of a one-site input. */
    public void processSingleSite(final SiteEvent site) {
        // A one-site input gets one cell and no edges.
        cells.add(new VoronoiCell(site.initialIndex(), site.sourceCategory()));
    }

    /**
     * Adds the bisector of two sites; site2 is the site being processed and gets its cell here.
     *
     * @return the half-edge on site1's cell, then the one on site2's cell
     */
    public EdgePair insertNewEdge(final SiteEvent site1, final SiteEvent site2) {
        // The first bisector also creates the cell of the first site.
        if (cells.isEmpty()) {
            // Cells are appended in the order sites arrive. Their positions match sortedIndex only
            // while sites come in sorted order.
            cells.add(new VoronoiCell(site1.initialIndex(), site1.sourceCategory()));
        }
        cells.add(new VoronoiCell(site2.initialIndex(), site2.sourceCategory()));
        return newBisector(site1, site2);
    }

    /**
     * Adds the bisector of site1 and site3 starting at the vertex of a circle event, where the
     * bisectors edge12 (site1, site2) and edge23 (site2, site3) meet and end.
     *
     * @return the half-edge on site1's cell, then the one on site3's cell
     */
    public EdgePair insertNewEdge(final SiteEvent site1, final SiteEvent site3, final CircleEvent circle,
                                  final VoronoiEdge edge12, final VoronoiEdge edge23) {
        // edge12 and edge23 now start at the vertex, so their twins end there.
        final VoronoiVertex vertex = new VoronoiVertex(circle.x(), circle.y());
        vertices.add(vertex);
        edge12.vertex0(vertex);
        edge23.vertex0(vertex);

        final EdgePair pair = newBisector(site1, site3);
        final VoronoiEdge newEdge1 = pair.first;
        final VoronoiEdge newEdge2 = pair.second;
        // newEdge2 starts at the vertex and newEdge1 ends there. The new bisector grows away from
        // the circle event.
        newEdge2.vertex0(vertex);

        // Link the three edges around the new vertex.
        edge12.prev(newEdge1);
        // These links close the three-edge fan around the vertex: newEdge1 -> edge12, edge12.twin
        // -> edge23, edge23.twin -> newEdge2.
        newEdge1.next(edge12);
        edge12.twin().next(edge23);
        edge23.prev(edge12.twin());
        edge23.twin().next(newEdge2);
        newEdge2.prev(edge23.twin());
        return pair;
    }

    /** Adds the twin half-edges of the bisector of two sites, each on its site's cell. */
    private EdgePair newBisector(final SiteEvent site1, final SiteEvent site2) {
        final boolean linear = isLinearEdge(site1, site2);
        final boolean primary = isPrimaryEdge(site1, site2);
        final VoronoiEdge edge1 = new VoronoiEdge(linear, primary);
        final VoronoiEdge edge2 = new VoronoiEdge(linear, primary);
        // Twins are appended together, so edges 2k and 2k+1 are always twins. build relies on this
        // when it steps by two.
        edges.add(edge1);
        edges.add(edge2);
        edge1.cell(cells.get(site1.sortedIndex()));
        edge2.cell(cells.get(site2.sortedIndex()));
        edge1.twin(edge2);
        edge2.twin(edge1);
        return new EdgePair(edge1, edge2);
    }

    /** Finishes the diagram once all events have been processed. */
    public void build() {
        // Remove zero-length edges, merging their two vertices.
        final List<VoronoiEdge> kept = new ArrayList<>(edges.size());
        // The loop visits one half-edge of each pair and keeps or drops both twins together, which
        // keeps the 2k/2k+1 pairing.
        for (int i = 0; i + 1 < edges.size(); i += 2) {
            final VoronoiEdge edge = edges.get(i);
            final VoronoiVertex v1 = edge.vertex0();
            final VoronoiVertex v2 = edge.vertex1();
            // An infinite edge has a null vertex, so it is never removed.
            if (v1 != null && v2 != null && verticesEqual(v1, v2)) {
                removeEdge(edge);
            } else {
                kept.add(edge);
                kept.add(edges.get(i + 1));
            }
        }
        edges.clear();
        edges.addAll(kept);

        for (final VoronoiEdge edge : edges) {
            // Each kept edge overwrites its cell's incident edge, so the last one wins. A vertex
            // only gets an edge that starts at it.
            edge.cell().incidentEdge(edge);
            if (edge.vertex0() != null) {
                edge.vertex0().incidentEdge(edge);
            }
        }
        // Vertices that lost every edge (the merged end of a removed edge) are dropped.
        vertices.removeIf(v -> v.incidentEdge() == null || v.incidentEdge().vertex0() != v);

        if (vertices.isEmpty()) {
            linkEdgesWithoutVertices();
        } else {
            linkInfiniteEdges();
        }
    }

    /**
     * Without vertices all bisectors are parallel lines: the first and last edges close on
     * themselves and each inner pair links to each other.
     */
    private void linkEdgesWithoutVertices() {
        if (edges.isEmpty()) {
            return;
        }
        int index = 0;
        // With four half-edges (three sites, two parallel bisectors), e0 closes on itself, e1 and
        // e2 link to each other, and e3 closes on itself.
        VoronoiEdge edge1 = edges.get(index++);
        edge1.next(edge1);
        edge1.prev(edge1);
        edge1 = edges.get(index++);
        while (index < edges.size()) {
            final VoronoiEdge edge2 = edges.get(index++);
            edge1.next(edge2);
            edge1.prev(edge2);
            edge2.next(edge1);
            edge2.prev(edge1);
            edge1 = edges.get(index++);
        }
        edge1.next(edge1);
        edge1.prev(edge1);
    }

    /** Joins the two infinite ends of every unbounded cell so each cell boundary is a cycle. */
    private void linkInfiniteEdges() {
        for (final VoronoiCell cell : cells) {
            if (cell.isDegenerate()) {
                continue;
            }
            VoronoiEdge leftEdge = cell.incidentEdge();
            // The backward walk stops on returning to the starting edge. That happens only for a
            // closed boundary, which the next check skips.
            while (leftEdge.prev() != null) {
                leftEdge = leftEdge.prev();
                if (leftEdge == cell.incidentEdge()) {
                    break;
                }
            }
            if (leftEdge.prev() != null) {
                continue;
            }
            VoronoiEdge rightEdge = cell.incidentEdge();
            // This walk has no cycle guard. It relies on a boundary that is open going backward
            // also being open going forward.
            while (rightEdge.next() != null) {
                rightEdge = rightEdge.next();
            }
            leftEdge.prev(rightEdge);
            rightEdge.next(leftEdge);
        }
    }

    /**
     * Unlinks a finite edge of zero length: the edges around its end vertex move to its start
     * vertex and the two vertex fans are joined.
     */
    private void removeEdge(final VoronoiEdge edge) {
        final VoronoiVertex vertex = edge.vertex0();
        // rotNext from the twin walks the fan around the end vertex. Each edge found is moved to
        // start at the kept vertex, until the walk is back at the twin.
        VoronoiEdge updated = edge.twin().rotNext();
        while (updated != edge.twin()) {
            updated.vertex0(vertex);
            updated = updated.rotNext();
        }

        final VoronoiEdge edge1 = edge;
        final VoronoiEdge edge2 = edge.twin();
        // All four rotation neighbours are read before any link changes, because next and prev
        // determine rotNext and rotPrev.
        final VoronoiEdge edge1RotPrev = edge1.rotPrev();
        final VoronoiEdge edge1RotNext = edge1.rotNext();
        final VoronoiEdge edge2RotPrev = edge2.rotPrev();
        final VoronoiEdge edge2RotNext = edge2.rotNext();

        edge1RotNext.twin().next(edge2RotPrev);
        edge2RotPrev.prev(edge1RotNext.twin());
        edge1RotPrev.prev(edge2RotNext.twin());
        edge2RotNext.twin().next(edge1RotPrev);
    }

    private static boolean verticesEqual(final VoronoiVertex v1, final VoronoiVertex v2) {
        return ulpEqual(v1.x(), v2.x()) && ulpEqual(v1.y(), v2.y());
    }

    private static boolean ulpEqual(final double a, final double b) {
        // The tolerance scales with the larger magnitude. Near 1.0 it is 128 * 2^-52, about
        // 2.8e-14. At 0.0, ulp is Double.MIN_VALUE, so both values must be almost exactly equal.
        return Math.abs(a - b) <= VERTEX_EQUALITY_ULPS * Math.ulp(Math.max(Math.abs(a), Math.abs(b)));
    }

    /** A bisector is curved only between a point and a segment it does not end at. */
    private static boolean isLinearEdge(final SiteEvent site1, final SiteEvent site2) {
        // A secondary edge is always linear.
        if (!isPrimaryEdge(site1, site2)) {
            return true;
        }
        // Point-point and segment-segment bisectors are lines. A primary point-segment bisector is
        // a parabola.
        return site1.isSegment() == site2.isSegment();
    }

    /** A bisector is secondary when it separates a segment from one of its own endpoints. */
    private static boolean isPrimaryEdge(final SiteEvent site1, final SiteEvent site2) {
        final boolean flag1 = site1.isSegment();
        final boolean flag2 = site2.isSegment();
        if (flag1 && !flag2) {
            // Endpoint matching uses Point.equals, so coordinates must be identical and both
            // points must be of the same class.
            return !site1.point0().equals(site2.point0()) && !site1.point1().equals(site2.point0());
        }
        if (!flag1 && flag2) {
            return !site2.point0().equals(site1.point0()) && !site2.point1().equals(site1.point0());
        }
        return true;
    }
}
