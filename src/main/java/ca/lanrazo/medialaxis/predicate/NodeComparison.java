package ca.lanrazo.medialaxis.predicate;

import ca.lanrazo.medialaxis.beachline.BeachLineNodeKey;
import ca.lanrazo.medialaxis.event.SiteEvent;
import ca.lanrazo.polygon.Point;

/**
 * Order of beach line nodes, bottom to top.
 *
 * <p>Nodes are compared by the y of the point where their two arcs meet. Comparisons only happen
 * while a site event is processed, so one of the two nodes always holds the new site, which lies
 * on the sweep line; its node can then be treated as a horizontal line through that site and
 * tested against the other node with {@link DistancePredicate}.
 */
public final class NodeComparison {

    private NodeComparison() {
    }

    /**
     * True if {@code node1} lies strictly below {@code node2} on the beach line.
     */
    public static boolean lessThan(BeachLineNodeKey node1, BeachLineNodeKey node2) {
        // The newer site of each node decides where the node sits relative to the sweep line.
        SiteEvent site1 = comparisonSite(node1);
        SiteEvent site2 = comparisonSite(node2);
        // The sweep-first endpoint of each site decides which node holds the new site.
        Point point1 = comparisonPoint(site1);
        Point point2 = comparisonPoint(site2);

        if (point1.x() < point2.x()) {
            // The second node contains the new site.
            return DistancePredicate.eval(node1.leftSite(), node1.rightSite(), point2);
        } else if (point1.x() > point2.x()) {
            // The first node contains the new site.
            return !DistancePredicate.eval(node2.leftSite(), node2.rightSite(), point1);
        }

        if (site1.sortedIndex() == site2.sortedIndex()) {
            // Both nodes were inserted while processing the same site event.
            return lessThan(comparisonY(node1, true), comparisonY(node2, true));
        } else if (site1.sortedIndex() < site2.sortedIndex()) {
            // The older node is read with isNewNode false, so a vertical newer segment gives its
            // y0 instead of its y1.
            ComparisonY y1 = comparisonY(node1, false);
            ComparisonY y2 = comparisonY(node2, true);
            if (y1.y() != y2.y()) {
                return y1.y() < y2.y();
            }
            // At equal y the older node is below only if its newer site is a point on the right
            // side (direction -1).
            return !site1.isSegment() && y1.direction() < 0;
        } else {
            ComparisonY y1 = comparisonY(node1, true);
            ComparisonY y2 = comparisonY(node2, false);
            if (y1.y() != y2.y()) {
                return y1.y() < y2.y();
            }
            // Mirror case: the older node2 is above when its newer site is a segment or is the
            // left site.
            return site2.isSegment() || y2.direction() > 0;
        }
    }

    /** The y used to order nodes at equal x, and the side of the node the newer site is on. */
    private record ComparisonY(double y, int direction) {
    }

    private static boolean lessThan(ComparisonY a, ComparisonY b) {
        if (a.y() != b.y()) {
            return a.y() < b.y();
        }
        // At equal y the direction breaks the tie, so -1 sorts below 0 and 0 below 1.
        return a.direction() < b.direction();
    }

    /** Returns the site of the node that was processed later. */
    private static SiteEvent comparisonSite(BeachLineNodeKey node) {
        // Ties go to rightSite, which covers a key made from a single site.
        if (node.leftSite().sortedIndex() > node.rightSite().sortedIndex()) {
            return node.leftSite();
        }
        return node.rightSite();
    }

    /** Returns the endpoint of the site that comes first in sweep order. */
    private static Point comparisonPoint(SiteEvent site) {
        return PointComparison.lessThan(site.point0(), site.point1()) ? site.point0() : site.point1();
    }

    /**
     * Returns the y of the newer site of the node and the side it is on: 0 for a node made of one
     * site, 1 when the newer site is the left one, -1 when it is the right one.
     */
    private static ComparisonY comparisonY(BeachLineNodeKey node, boolean isNewNode) {
        SiteEvent left = node.leftSite();
        SiteEvent right = node.rightSite();
        if (left.sortedIndex() == right.sortedIndex()) {
            return new ComparisonY(left.y0(), 0);
        }
        if (left.sortedIndex() > right.sortedIndex()) {
            // Only for an older node whose newer left site is a vertical segment is y0 used
            // instead of y1.
            if (!isNewNode && left.isSegment() && DistancePredicate.isVertical(left)) {
                return new ComparisonY(left.y0(), 1);
            }
            return new ComparisonY(left.y1(), 1);
        }
        return new ComparisonY(right.y0(), -1);
    }
}
