/*
 * Holds one Voronoi cell: the index of the input site it came from, an incident edge, and an int
 * that packs the site's source category in its low five bits with a caller-set color above them.
 */
package ca.lanrazo.medialaxis.voronoi;

public class VoronoiCell {

    /*
     * source category bits 0-4
     */
    public static final int GEOMETRY_CATEGORY_POINT = 0;
    public static final int GEOMETRY_CATEGORY_SEGMENT = 1;

    public static final int SOURCE_CATEGORY_SINGLE_POINT = 0;
    public static final int SOURCE_CATEGORY_SEGMENT_START_POINT = 1;
    public static final int SOURCE_CATEGORY_SEGMENT_END_POINT = 2;
    public static final int SOURCE_CATEGORY_INITIAL_SEGMENT = 8;
    public static final int SOURCE_CATEGORY_REVERSE_SEGMENT = 9;

    /**
     * A source category shifted right by three gives its geometry category: 0, 1 and 2 give 0
     * (point), while 8 and 9 give 1 (segment).
     */
    public static final int SOURCE_CATEGORY_GEOMETRY_SHIFT = 3;
    public static final int SOURCE_CATEGORY_BITMASK = 31;

    public static boolean belongs(final int sourceCategory, final int geometryCategory) {
        return (sourceCategory >> SOURCE_CATEGORY_GEOMETRY_SHIFT) == geometryCategory;
    }

    private final int sourceIndex;
    private VoronoiEdge incidentEdge;
    private int color; // color bits 5-31

    public VoronoiCell(final int sourceIndex, final int sourceCategory) {
        this.sourceIndex = sourceIndex;
        this.incidentEdge = null;
        this.color = sourceCategory; // source category bits 0-4
    }

    public boolean containsPoint() {
        final int sc = sourceCategory();
        return (belongs(sc, GEOMETRY_CATEGORY_POINT));
    }

    public boolean containsSegment() {
        final int sc = sourceCategory();
        return (belongs(sc, GEOMETRY_CATEGORY_SEGMENT));
    }

    public int sourceIndex() {
        return sourceIndex;
    }

    public int sourceCategory() {
        return (color & SOURCE_CATEGORY_BITMASK);
    }

    /**
     * A cell counts as degenerate while no incident edge has been set.
     */
    public boolean isDegenerate() {
        return (incidentEdge == null);
    }

    public VoronoiEdge incidentEdge() {
        return incidentEdge;
    }

    public void incidentEdge(final VoronoiEdge edge) {
        incidentEdge = edge;
    }

    public int color() {
        return color >> 5;
    }

    /**
     * Clears bits 5-31 and stores the color shifted left by five, keeping the category. The top
     * five bits of the given value are lost; for example, color(3) followed by color() returns 3.
     */
    public void color(final int color) {
        this.color &= SOURCE_CATEGORY_BITMASK;
        this.color |= (color << 5);
    }
}
