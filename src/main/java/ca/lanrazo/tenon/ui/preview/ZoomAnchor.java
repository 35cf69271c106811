package ca.lanrazo.tenon.ui.preview;

/**
 * Pure cursor-anchored zoom math: given a zoom that scales the content about its origin by
 * {@code scaleRatio}, return the new scroll value on one axis so the content point currently under
 * the cursor stays under the cursor through the resize.
 *
 * <p>The viewport's old low edge is recovered from the scroll position; the cursor's offset from it
 * is kept, and the new low edge is placed so the scaled point sits at that same offset. When the
 * scaled content fits the viewport there is nothing to anchor, so the result is {@code scrollMin}.
 * The resulting scroll fraction is clamped to {@code [0, 1]}.
 */
public final class ZoomAnchor {
    private ZoomAnchor() {
    }

    public static double anchoredScrollValue(
            double scrollValue,           // current scroll position on this axis
            double scrollMin,             // minimum scroll value
            double scrollMax,             // maximum scroll value
            double contentBoundsMin,      // the content's local minX (or minY)
            double contentSize,           // the content's local width (or height)
            double viewportSize,          // the viewport's width (or height)
            double mouseContentBefore,    // the point under the cursor, in content coords, before the zoom
            double scaleRatio) {          // new scale / old scale
        // Example: with content 1000, viewport 400 and ratio 2, the new scroll range is 1600.
        double scrollableAfter = contentSize * scaleRatio - viewportSize;       // scroll range at the NEW scale
        if (scrollableAfter <= 0) {
            return scrollMin;   // fits the viewport — nothing to anchor
        }

        double scrollableBefore = contentSize - viewportSize;                // scroll range at the OLD scale
        // The old low edge is the scroll fraction times the old range; with value 0.5 over 0 to 1
        // and range 600 it is min plus 300.
        double boundsMinBefore = (scrollableBefore <= 0 || scrollMax <= scrollMin)
                ? contentBoundsMin                                        // un-scrollable / degenerate: no offset
                : contentBoundsMin
                        + (scrollValue - scrollMin) / (scrollMax - scrollMin) * scrollableBefore;

        // The viewport's low edge (content coords) after the zoom, chosen to keep that point under the cursor.
        double cursorOffset = mouseContentBefore - boundsMinBefore;                   // cursor distance in from the viewport's low edge
        // Continuing the example with cursor 500 and low edge 300: the offset is 200 and the new
        // low edge is 1000 minus 200, which is 800.
        double boundsMinAfter = mouseContentBefore * scaleRatio - cursorOffset;  // the point scales to ratio·point; place it at the cursor

        // Giving (800 minus 0) over 1600, a fraction of 0.5; clamping covers cursors near the
        // content edges.
        double position = (boundsMinAfter - contentBoundsMin * scaleRatio) / scrollableAfter;
        position = Math.max(0, Math.min(1, position));
        return scrollMin + position * (scrollMax - scrollMin);
    }
}
