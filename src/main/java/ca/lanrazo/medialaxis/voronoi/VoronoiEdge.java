package ca.lanrazo.medialaxis.voronoi;

/**
 * A half-edge of the diagram. Each edge belongs to one cell and has a twin on the neighbouring
 * cell; its start is vertex0 and its end is the twin's vertex0, either of which is {@code null}
 * for an infinite edge. next and prev walk the boundary of the cell counter-clockwise.
 *
 * <p>An edge is linear unless it separates a point from a segment (a parabolic arc), and primary
 * unless it separates a segment from one of its own endpoints. The color is free for users of
 * the diagram.
 */
public class VoronoiEdge {

    private final boolean linear;
    private final boolean primary;
    private VoronoiCell cell;
    /**
     * A null start marks an edge coming from infinity.
     */
    private VoronoiVertex vertex0;
    private VoronoiEdge twin;
    private VoronoiEdge next;
    private VoronoiEdge prev;
    /**
     * Defaults to 0. The diagram itself never reads the color.
     */
    private int color;

    /**
     * Package-private, so only the diagram creates edges and sets their links.
     */
    VoronoiEdge(final boolean linear, final boolean primary) {
        this.linear = linear;
        this.primary = primary;
    }

    public VoronoiCell cell() {
        return cell;
    }

    void cell(final VoronoiCell newCell) {
        this.cell = newCell;
    }

    /** Returns the start vertex, or {@code null} if the edge comes from infinity. */
    public VoronoiVertex vertex0() {
        return vertex0;
    }

    void vertex0(final VoronoiVertex vertex) {
        this.vertex0 = vertex;
    }

    /** Returns the end vertex (the twin's start), or {@code null} if the edge goes to infinity. */
    public VoronoiVertex vertex1() {
        // Requires the twin to be set. newBisector sets both twins as soon as the pair is created.
        return twin.vertex0;
    }

    public VoronoiEdge twin() {
        return twin;
    }

    void twin(final VoronoiEdge edge) {
        this.twin = edge;
    }

    /** Returns the next edge counter-clockwise around the same cell. */
    public VoronoiEdge next() {
        return next;
    }

    void next(final VoronoiEdge edge) {
        this.next = edge;
    }

    /** Returns the previous edge counter-clockwise around the same cell. */
    public VoronoiEdge prev() {
        return prev;
    }

    void prev(final VoronoiEdge edge) {
        this.prev = edge;
    }

    /** Returns the next edge counter-clockwise around vertex0. */
    public VoronoiEdge rotNext() {
        // The previous edge on this cell ends at vertex0, and its twin starts there on the
        // neighbouring cell. Throws if prev is unset.
        return prev.twin;
    }

    /** Returns the previous edge counter-clockwise around vertex0. */
    public VoronoiEdge rotPrev() {
        // The twin ends at vertex0, and its next edge starts there.
        return twin.next;
    }

    public boolean isFinite() {
        // An edge counts as finite only when both ends are known.
        return vertex0 != null && vertex1() != null;
    }

    public boolean isInfinite() {
        return !isFinite();
    }

    public boolean isLinear() {
        return linear;
    }

    public boolean isPrimary() {
        return primary;
    }

    public int color() {
        return color;
    }

    public void color(final int newColor) {
        this.color = newColor;
    }
}
