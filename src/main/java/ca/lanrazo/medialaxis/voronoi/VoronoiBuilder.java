/*
 * Builds a Voronoi diagram of points and segments with a sweep. Callers add sites through
 * insertPoint and insertSegment and then call construct, which sorts and deduplicates the sites
 * and seeds the beach line. It then merges the sorted site list with a priority queue of circle
 * events, taking whichever comes first under EventComparison. Site events split arcs in the
 * ordered beach-line map and ask CircleFormationPredicate whether neighbouring triples form circle
 * events; circle events remove an arc and join two bisectors into a new edge in the
 * VoronoiDiagram. Circle events are cancelled by deactivation rather than removal, and temporary
 * beach-line nodes for segment end points wait in a second queue until the sweep reaches that end
 * point.
 */
package ca.lanrazo.medialaxis.voronoi;

import ca.lanrazo.medialaxis.beachline.BeachLineNodeData;
import ca.lanrazo.medialaxis.beachline.BeachLineNodeKey;
import ca.lanrazo.medialaxis.collections.OrderedMap;
import ca.lanrazo.medialaxis.core.Constants;
import ca.lanrazo.medialaxis.event.CircleEvent;
import ca.lanrazo.medialaxis.event.SiteEvent;
import ca.lanrazo.medialaxis.predicate.CircleFormationPredicate;
import ca.lanrazo.medialaxis.predicate.EventComparison;
import ca.lanrazo.medialaxis.predicate.NodeComparison;
import ca.lanrazo.medialaxis.predicate.PointComparison;
import ca.lanrazo.polygon.Point;

import java.util.ArrayList;
import java.util.List;
import java.util.PriorityQueue;
import java.util.logging.Level;
import java.util.logging.Logger;

public class VoronoiBuilder {

    private static final Logger LOGGER = Logger.getLogger(VoronoiBuilder.class.getName());
    
    private void debugLog(String msg) {
        LOGGER.fine(msg);
    }

    /**
     * Holds every inserted site event; initSitesQueue replaces it with a sorted, deduplicated list
     * that siteEventIterator walks from index 0.
     */
    private List<SiteEvent> siteEvents;
    /**
     * Index of the next unprocessed site in siteEvents; initBeachLine and processSiteEvent both
     * advance it, and construct stops once it reaches the list size and no circle events remain.
     */
    private int siteEventIterator;
    /**
     * Circle events paired with the beach-line node they were attached to; cancelled events stay
     * queued until they reach the head and are drained in construct.
     */
    private final PriorityQueue<CircleEventEntry> circleEvents;
    /**
     * Temporary end-point nodes ordered by their point, so the ones at the current point site are
     * at the head when processSiteEvent checks.
     */
    private final PriorityQueue<EndPointEntry> endPoints;
    /**
     * Keys hold the left and right sites of each breakpoint, ordered by NodeComparison; values
     * hold its edge and any pending circle event.
     */
    private final OrderedMap<BeachLineNodeKey, BeachLineNodeData> beachLine;
    /**
     * Next index handed back to a caller; a segment's three site events share one index.
     */
    private int index = 0;
    
    /**
     * Entry for circle event queue, pairing circle event with beach line node ref.
     */
    private static class CircleEventEntry {
        final CircleEvent circleEvent;
        /**
         * The node that activateCircleEvent attached this event to; processCircleEvent treats it
         * as the right breakpoint of the vanishing arc and removes it from the beach line.
         */
        final OrderedMap.NodeRef<BeachLineNodeKey, BeachLineNodeData> nodeRef;
        
        CircleEventEntry(CircleEvent circleEvent, OrderedMap.NodeRef<BeachLineNodeKey, BeachLineNodeData> nodeRef) {
            this.circleEvent = circleEvent;
            this.nodeRef = nodeRef;
        }
    }

    /**
     * Entry for endpoint queue used to defer removal of temporary bisectors
     * created for segment endpoints.
     */
    private static class EndPointEntry {
        final Point point;  // the segment endpoint where temp bisector should be removed
        final OrderedMap.NodeRef<BeachLineNodeKey, BeachLineNodeData> nodeRef;  // the temp node to remove

        EndPointEntry(Point point, OrderedMap.NodeRef<BeachLineNodeKey, BeachLineNodeData> nodeRef) {
            this.point = point;
            this.nodeRef = nodeRef;
        }
    }

    public VoronoiBuilder() {
        siteEvents = new ArrayList<>();
        circleEvents = new PriorityQueue<>(this::compareCircleEvents);
        endPoints = new PriorityQueue<>(this::compareEndPoints);
        beachLine = new OrderedMap<>(NodeComparison::lessThan);
    }
    
    /**
     * Turns the strict EventComparison.lessThan into a comparator that returns 0 when neither
     * event precedes the other; PriorityQueue then polls such ties in no set order.
     */
    private int compareCircleEvents(CircleEventEntry a, CircleEventEntry b) {
        if (EventComparison.lessThan(a.circleEvent, b.circleEvent)) {
            return -1;
        } else if (EventComparison.lessThan(b.circleEvent, a.circleEvent)) {
            return 1;
        }
        return 0;
    }

    /**
     * Same comparator pattern for end points, using PointComparison.
     */
    private int compareEndPoints(EndPointEntry a, EndPointEntry b) {
        if (PointComparison.lessThan(a.point, b.point)) {
            return -1;
        } else if (PointComparison.lessThan(b.point, a.point)) {
            return 1;
        }
        return 0;
    }

    /**
     * Treats two points as vertically aligned when their x values differ by less than a tolerance
     * scaled to the larger |x| and never below Constants.EPSILON_FLOOR. For example, x values -200
     * and 150 give a scale of 200, so eps = max(EPSILON_FLOOR, 200 *
     * GEOMETRIC_RELATIVE_TOLERANCE).
     */
    private boolean isVertical(Point p1, Point p2) {
        double charScale = Math.max(Math.abs(p1.x()), Math.abs(p2.x()));
        double eps = Math.max(Constants.EPSILON_FLOOR, charScale * Constants.GEOMETRIC_RELATIVE_TOLERANCE);
        return Math.abs(p1.x() - p2.x()) < eps;
    }

    /**
     * Applies the same tolerance test to a site's point0 and point1.
     */
    private boolean isVertical(SiteEvent site) {
        return isVertical(site.point0(), site.point1());
    }

    /**
     * Queues a point site and returns its caller index; indices count up from 0 across points and
     * segments until clear() resets them.
     */
    public int insertPoint(final double x, final double y) {
        SiteEvent se = new SiteEvent(x, y);
        siteEvents.add(se);
        
        se.initialIndex(index);
        se.sourceCategory(VoronoiCell.SOURCE_CATEGORY_SINGLE_POINT);
        
        return index++;
    }

    /**
     * Queues three site events for one segment: both end points and the segment itself, all
     * carrying the same index, which is returned. The segment event runs from its lesser end point
     * under PointComparison, and its category records whether that swapped the input order. For
     * example, if (x2, y2) precedes (x1, y1), the event runs from p2 to p1 and is marked
     * REVERSE_SEGMENT.
     */
    public int insertSegment(final double x1, final double y1, final double x2, final double y2) {
        Point p1 = new Point(x1, y1);
        SiteEvent se1 = new SiteEvent(p1);
        siteEvents.add(se1);
        
        se1.initialIndex(index);
        se1.sourceCategory(VoronoiCell.SOURCE_CATEGORY_SEGMENT_START_POINT);

        Point p2 = new Point(x2, y2);
        SiteEvent se2 = new SiteEvent(p2);
        siteEvents.add(se2);
        
        se2.initialIndex(index);
        se2.sourceCategory(VoronoiCell.SOURCE_CATEGORY_SEGMENT_END_POINT);

        SiteEvent se;
        if (PointComparison.lessThan(p1, p2)) {
            se = new SiteEvent(p1, p2);
            siteEvents.add(se);
            se.sourceCategory(VoronoiCell.SOURCE_CATEGORY_INITIAL_SEGMENT);
        } else {
            se = new SiteEvent(p2, p1);
            siteEvents.add(se);
            se.sourceCategory(VoronoiCell.SOURCE_CATEGORY_REVERSE_SEGMENT);
        }

        se.initialIndex(index);

        return index++;
    }

    /**
     * Runs the sweep by processing the earlier of the next site and the head circle event at each
     * step. The site goes first only when it strictly precedes the circle event, so ties go to the
     * circle event.
     */
    public void construct(VoronoiDiagram output) {
        initSitesQueue();
        initBeachLine(output);

        while (!circleEvents.isEmpty() || this.siteEventIterator < siteEvents.size()) {
            if (circleEvents.isEmpty()) {
                processSiteEvent(output);
            } else if (this.siteEventIterator >= siteEvents.size()) {
                processCircleEvent(output);
            } else {
                SiteEvent siteEvent = siteEvents.get(this.siteEventIterator);
                CircleEvent circleEvent = circleEvents.peek().circleEvent;
                
                if (EventComparison.lessThan(siteEvent, circleEvent)) {
                    processSiteEvent(output);
                } else {
                    processCircleEvent(output);
                }
            }
            
            // Drain inactive circle events after each step
            while (!circleEvents.isEmpty() && !circleEvents.peek().circleEvent.isActive()) {
                // Draining cancelled events at the head after each step means the peek above
                // always compares the next site against an active event.
                circleEvents.poll();
            }
        }
        
        // Clear the beach line
        beachLine.clear();

        output.build();
    }
    
    /**
     * Resets the index counter and drops queued sites so a new set can be inserted.
     */
    public void clear() {
        index = 0;
        siteEvents.clear();
    }

    /**
     * Sorts sites by EventComparison and keeps only the first of each run of adjacent sites that
     * are equal by equals(). It then numbers the survivors 0..n-1 as sortedIndex, so sorted
     * indices have no gaps left by dropped duplicates.
     */
    private void initSitesQueue() {
        siteEvents.sort((a, b) -> EventComparison.lessThan(a, b) ? -1 : (EventComparison.lessThan(b, a) ? 1 : 0));

        List<SiteEvent> unique = new ArrayList<>();
        for (int i = 0; i < siteEvents.size(); i++) {
            if (i == 0 || !siteEvents.get(i).equals(siteEvents.get(i-1))) {
                unique.add(siteEvents.get(i));
            }
        }
        this.siteEvents = unique;
        
        // Assign sorted indices after sorting
        for (int i = 0; i < siteEvents.size(); i++) {
            siteEvents.get(i).sortedIndex(i);
        }
        
        this.siteEventIterator = 0;
    }

    /**
     * Seeds the beach line from the leading sites. With no sites it does nothing, and with one
     * site the diagram handles it alone. Otherwise it counts leading sites that lie on the first
     * site's vertical line and are themselves vertical; a count of one takes the two-site start,
     * and any other count chains them as collinear sites.
     */
    private void initBeachLine(VoronoiDiagram output) {
        if (siteEvents.isEmpty()) {
            return;
        }

        if (siteEvents.size() == 1) {
            output.processSingleSite(siteEvents.get(0));
            this.siteEventIterator++;

        } else {
            int skip = 0;
            // The first pass compares site 0 with itself, which passes the x test, so the count
            // includes it; the iterator ends just past the last aligned site.
            while (this.siteEventIterator < siteEvents.size()
                    && isVertical(siteEvents.get(this.siteEventIterator).point0(), siteEvents.get(0).point0())
                    && isVertical(siteEvents.get(this.siteEventIterator))) {
                this.siteEventIterator++;
                skip++;
            }

            if (skip == 1) {
                initBeachLineDefault(output);
            } else {
                initBeachLineCollinearSites(output);
            }
        }
    }
    
    /**
     * Starts the beach line with the arc of the first site split by the second. The iterator
     * already sits past the first site, and this moves it past the second.
     */
    private void initBeachLineDefault(VoronoiDiagram output) {
        SiteEvent first = siteEvents.get(0);
        SiteEvent second = siteEvents.get(1);

        insertNewArc(first, first, second, output);
        this.siteEventIterator++;
    }
    
    /**
     * Adds one breakpoint and one new edge for each consecutive pair of aligned sites, e.g. three
     * such sites give nodes (s0,s1) and (s1,s2); no circle events are created here.
     */
    private void initBeachLineCollinearSites(VoronoiDiagram output) {
        int itFirst = 0;
        int itSecond = 1;

        while (itSecond < this.siteEventIterator) {
            SiteEvent site1 = siteEvents.get(itFirst);
            SiteEvent site2 = siteEvents.get(itSecond);
            BeachLineNodeKey newNode = new BeachLineNodeKey(site1, site2);

            VoronoiEdge edge = output.insertNewEdge(site1, site2).first;
            beachLine.put(newNode, new BeachLineNodeData(edge));

            itFirst++;
            itSecond++;
        }
    }
    
    /**
     * Marks a node's pending circle event inactive and detaches it from the node. The queue entry
     * stays until it reaches the head and is drained in construct; null data or a missing event is
     * ignored.
     */
    private void deactivateCircleEvent(BeachLineNodeData value) {
        if (value != null && value.circleEvent() != null) {
            value.circleEvent().deactivate();
            value.circleEvent(null);
        }
    }

    /**
     * Handles the next site, plus any following segments that share its start point, as one batch.
     * A point site first removes the temporary end-point nodes at its position. The ceiling node
     * for the first site's key locates the insertion point, and each site in the batch inserts an
     * arc after the last node, before the first node, or between two nodes, then tests the
     * neighbouring triples for circle events.
     */
    private void processSiteEvent(VoronoiDiagram output) {
        // Each step wraps the stored site in a new SiteEvent, and the inverse() calls below act on
        // that object.
        SiteEvent siteEvent = new SiteEvent(siteEvents.get(this.siteEventIterator));
        // Exclusive end of the batch; a point site is processed alone.
        int last = this.siteEventIterator + 1;

        if (!siteEvent.isSegment()) {
            if (LOGGER.isLoggable(Level.FINE)) {
                debugLog(String.format("Processing site event at (%.0f, %.0f) - isSegment=false", siteEvent.x0(), siteEvent.y0()));
                debugLog("  Beach line BEFORE temp bisector removal:");
            }
            dumpBeachLine();
            // Remove any temporary bisectors that exist at this endpoint
            // using the endpoint priority queue
            while (!endPoints.isEmpty() && endPoints.peek().point.equals(siteEvent.point0())) {
                EndPointEntry entry = endPoints.poll();
                if (LOGGER.isLoggable(Level.FINE)) {
                    debugLog(String.format("  Removing temp bisector for endpoint (%.0f, %.0f)", entry.point.x(), entry.point.y()));
                }
                beachLine.removeByRef(entry.nodeRef);
            }
            if (LOGGER.isLoggable(Level.FINE)) {
                debugLog("  Beach line AFTER temp bisector removal:");
            }
            dumpBeachLine();

        } else {
            if (LOGGER.isLoggable(Level.FINE)) {
                debugLog(String.format("Processing site event at (%.0f, %.0f) - isSegment=true", siteEvent.x0(), siteEvent.y0()));
            }
            // Take all following segments that start at the same point
            while (last < siteEvents.size()
                    && siteEvents.get(last).isSegment()
                    && siteEvents.get(last).point0().equals(siteEvent.point0())) {
                last++;
            }
        }

        // Breakpoint at or after the current site under NodeComparison; null means the site lies
        // past every breakpoint.
        OrderedMap.NodeRef<BeachLineNodeKey, BeachLineNodeData> rightRef = 
                beachLine.ceilingNode(new BeachLineNodeKey(siteEvents.get(this.siteEventIterator)));

        while (this.siteEventIterator < last) {
            siteEvent = new SiteEvent(siteEvents.get(this.siteEventIterator));
            if (rightRef == null) {
                // The site lies past the last breakpoint, so it splits the arc of the last node's
                // right site, and the triple ending with the new site is tested on the newly
                // inserted left node.
                OrderedMap.NodeRef<BeachLineNodeKey, BeachLineNodeData> leftRef = beachLine.lastNode();
                SiteEvent siteArc = leftRef.getKey().rightSite();
                rightRef = insertNewArc(siteArc, siteArc, siteEvent, output);
                activateCircleEvent(leftRef.getKey().leftSite(), leftRef.getKey().rightSite(), siteEvent, rightRef);

            } else if (beachLine.isFirst(rightRef)) {
                // The site lies before the first breakpoint, so it splits the arc of the first
                // node's left site; a segment is inverted before the triple (new site, left site,
                // right site) is tested on the old first node.
                SiteEvent siteArc = rightRef.getKey().leftSite();
                OrderedMap.NodeRef<BeachLineNodeKey, BeachLineNodeData> insertedRef = insertNewArc(siteArc, siteArc, siteEvent, output);
                if (siteEvent.isSegment()) {
                    siteEvent.inverse();
                }
                activateCircleEvent(siteEvent, rightRef.getKey().leftSite(), rightRef.getKey().rightSite(), rightRef);
                // Later sites in the same batch are placed relative to the node just inserted.
                rightRef = insertedRef;

            } else {
                SiteEvent siteArc2 = rightRef.getKey().leftSite();
                SiteEvent site3 = rightRef.getKey().rightSite();

                // The arc between leftRef and rightRef is being split, so any circle event pending
                // on rightRef is cancelled before the two new triples are tested.
                deactivateCircleEvent(rightRef.getValue());

                // Not null here, because rightRef is neither null nor the first node.
                OrderedMap.NodeRef<BeachLineNodeKey, BeachLineNodeData> leftRef = beachLine.lowerNode(rightRef);

                SiteEvent siteArc1 = leftRef.getKey().rightSite();
                SiteEvent site1 = leftRef.getKey().leftSite();

                OrderedMap.NodeRef<BeachLineNodeKey, BeachLineNodeData> newNodeRef = 
                        insertNewArc(siteArc1, siteArc2, siteEvent, output);
                
                // The left triple is attached to the new left node; the right triple, with a
                // segment inverted, is attached to rightRef.
                activateCircleEvent(site1, siteArc1, siteEvent, newNodeRef);

                if (siteEvent.isSegment()) {
                    siteEvent.inverse();
                }
                
                activateCircleEvent(siteEvent, siteArc2, site3, rightRef);

                rightRef = newNodeRef;
            }

            this.siteEventIterator++;
        }
    }

    /**
     * Removes the arc between prevRef and the event's node. prevRef takes the event node's right
     * site and a new edge built at the circle event from the two old bisectors, the event node is
     * removed, and the triples around the merged breakpoint are tested again. It returns without
     * changes when there is no previous node or that node's edge is null, which is the case for
     * the temporary end-point nodes made by insertNewArc.
     */
    private void processCircleEvent(VoronoiDiagram output) {
        // Get both circle event and node ref directly from entry
        CircleEventEntry entry = circleEvents.poll();
        CircleEvent circleEvent = entry.circleEvent;
        OrderedMap.NodeRef<BeachLineNodeKey, BeachLineNodeData> itFirst = entry.nodeRef;

        if (LOGGER.isLoggable(Level.FINE)) {
            debugLog(String.format("Processing circle event: center=(%.2f,%.2f) lowerX=%.2f",
                    circleEvent.x(), circleEvent.y(), circleEvent.lowerX()));
        }
        
        SiteEvent site3 = new SiteEvent(itFirst.getKey().rightSite());
        VoronoiEdge bisector2 = itFirst.getValue().edge();
        
        if (LOGGER.isLoggable(Level.FINE)) {
            debugLog("  bisector2 = " + (bisector2 == null ? "NULL" : "valid"));
        }

        OrderedMap.NodeRef<BeachLineNodeKey, BeachLineNodeData> prevRef = beachLine.lowerNode(itFirst);
        if (prevRef == null) {
            if (LOGGER.isLoggable(Level.FINE)) {
                debugLog("  ERROR: prevRef is null - no previous node in beach line!");
            }
            return;
        }
        
        VoronoiEdge bisector1 = prevRef.getValue().edge();
        if (bisector1 == null) {
            if (LOGGER.isLoggable(Level.FINE)) {
                debugLog("  ERROR: bisector1 is null - skipping circle event");
            }
            return;
        }
        if (LOGGER.isLoggable(Level.FINE)) {
            debugLog("  bisector1 = valid");
        }
        
        SiteEvent site1 = new SiteEvent(prevRef.getKey().leftSite());

        // Invert a segment site3 whose end point is the point site1
        if (!site1.isSegment() && site3.isSegment()) {
            if (site3.point1().equals(site1.point0())) {
                site3.inverse();
            }
        }

        // Neighbours and first-ness are read before the event node is removed.
        OrderedMap.NodeRef<BeachLineNodeKey, BeachLineNodeData> prevPrevRef = beachLine.lowerNode(prevRef);
        OrderedMap.NodeRef<BeachLineNodeKey, BeachLineNodeData> nextRef = beachLine.higherNode(itFirst);

        boolean isPrevFirst = beachLine.isFirst(prevRef);

        // Deactivate the circle event associated with prevRef before modifying it
        deactivateCircleEvent(prevRef.getValue());
        
        // prevRef now spans site1 to site3, standing in for the two breakpoints around the
        // vanished arc.
        prevRef.getKey().rightSite(site3);

        // The new edge is tied to the circle event and to both bisectors that end there.
        VoronoiEdge newEdge = output.insertNewEdge(site1, site3, circleEvent, bisector1, bisector2).first;
        prevRef.getValue().edge(newEdge);

        // Remove itFirst using the stored reference
        beachLine.removeByRef(itFirst);

        OrderedMap.NodeRef<BeachLineNodeKey, BeachLineNodeData> newRef = prevRef;

        // The left triple needs a node before prevRef; isPrevFirst and a null prevPrevRef both
        // mean there is none.
        if (!isPrevFirst && prevPrevRef != null) {
            SiteEvent siteL1 = prevPrevRef.getKey().leftSite();
            activateCircleEvent(siteL1, site1, site3, newRef);
        }

        if (nextRef != null) {
            // nextRef's pending event is cancelled before the triple (site1, site3, right site of
            // nextRef) is tested on it.
            deactivateCircleEvent(nextRef.getValue());
            SiteEvent siteR1 = nextRef.getKey().rightSite();
            activateCircleEvent(site1, site3, siteR1, nextRef);
        }
    }

    /**
     * Splits an arc with a new site by adding breakpoints (siteArc1, site) and (site, siteArc2),
     * with the two halves of a new edge between siteArc2 and the site: the first half goes on the
     * left node and the second on the right. For a segment, the right node's left site is
     * inverted. A node (segment, inverted segment) with no edge is also added and queued in
     * endPoints under the segment's point1, so the point site at that end removes it. Returns the
     * left node.
     */
    private OrderedMap.NodeRef<BeachLineNodeKey, BeachLineNodeData> insertNewArc(
            SiteEvent siteArc1, SiteEvent siteArc2, SiteEvent siteEvent, VoronoiDiagram output) {

        BeachLineNodeKey newLeftNode = new BeachLineNodeKey(siteArc1, siteEvent);
        BeachLineNodeKey newRightNode = new BeachLineNodeKey(siteEvent, siteArc2);

        if (siteEvent.isSegment()) {
            newRightNode.leftSite().inverse();
        }

        VoronoiDiagram.EdgePair edges = output.insertNewEdge(siteArc2, siteEvent);
        beachLine.put(newRightNode, new BeachLineNodeData(edges.second));

        if (siteEvent.isSegment()) {
            BeachLineNodeKey newNode = new BeachLineNodeKey(siteEvent, siteEvent);
            newNode.rightSite().inverse();
            // Temporarily create a bisector for the segment endpoint
            OrderedMap.NodeRef<BeachLineNodeKey, BeachLineNodeData> tempRef = 
                    beachLine.put(newNode, new BeachLineNodeData(null));
            // Store the reference so we can remove it directly later
            endPoints.add(new EndPointEntry(siteEvent.point1(), tempRef));
        }

        return beachLine.put(newLeftNode, new BeachLineNodeData(edges.first));
    }
    
    /**
     * Asks CircleFormationPredicate whether the three sites form a circle event, and the predicate
     * fills cEvent when they do. The event is then queued with bisectorNode and recorded on that
     * node, so a later deactivateCircleEvent on the node can cancel it.
     */
    private void activateCircleEvent(SiteEvent site1, SiteEvent site2, SiteEvent site3, 
            OrderedMap.NodeRef<BeachLineNodeKey, BeachLineNodeData> bisectorNode) {
        if (LOGGER.isLoggable(Level.FINE)) {
            debugLog(String.format("  activateCircleEvent called: site1=%s site2=%s site3=%s",
                formatSite(site1), formatSite(site2), formatSite(site3)));
        }
        CircleEvent cEvent = new CircleEvent();
        if (CircleFormationPredicate.eval(site1, site2, site3, cEvent)) {
            CircleEventEntry entry = new CircleEventEntry(cEvent, bisectorNode);
            circleEvents.add(entry);
            if (LOGGER.isLoggable(Level.FINE)) {
                debugLog(String.format("Circle event created: center=(%.2f,%.2f) lowerX=%.2f",
                        cEvent.x(), cEvent.y(), cEvent.lowerX()));
            }
            bisectorNode.getValue().circleEvent(cEvent);
        } else {
            if (LOGGER.isLoggable(Level.FINE)) {
                debugLog("  -> Circle formation predicate returned FALSE");
            }
        }
    }

    
    /**
     * Debug text for a site; INV marks an inverted segment.
     */
    private String formatSite(SiteEvent site) {
        if (site.isSegment()) {
            return String.format("SEG[(%.0f,%.0f)-(%.0f,%.0f)%s]", site.x0(), site.y0(), site.x1(), site.y1(), 
                site.isInverse() ? " INV" : "");
        } else {
            return String.format("PT(%.0f,%.0f)", site.x0(), site.y0());
        }
    }
    
    /**
     * Logs every beach-line node from first to last, and returns at once unless FINE logging is
     * on.
     */
    private void dumpBeachLine() {
        if (!LOGGER.isLoggable(Level.FINE)) {
            return;
        }
        int i = 0;
        OrderedMap.NodeRef<BeachLineNodeKey, BeachLineNodeData> ref = beachLine.firstNode();
        while (ref != null) {
            BeachLineNodeKey key = ref.getKey();
            debugLog(String.format("    [%d] left=%s right=%s", i++, formatSite(key.leftSite()), formatSite(key.rightSite())));
            ref = beachLine.higherNode(ref);
        }
    }

}
