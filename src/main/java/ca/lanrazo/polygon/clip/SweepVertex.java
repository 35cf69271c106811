package ca.lanrazo.polygon.clip;

import ca.lanrazo.polygon.EdgeArc;
import ca.lanrazo.polygon.Point;

/**
 * A vertex in the doubly-linked clipping ring.
 *
 * Each vertex is a node in a circular doubly-linked list. The {@code flags} field is a
 * bitmask: {@code NONE} (0), {@code OPEN_START} (1), {@code OPEN_END} (2),
 * {@code LOCAL_MAX} (4), {@code LOCAL_MIN} (8), {@code ARC_VIRTUAL} (16).
 * The {@code ARC_VIRTUAL} flag marks phantom vertices at arc Y extrema; phantoms carry
 * {@code edgeArc} (inherited from the source arc edge) and are reached from the arc's
 * endpoints via {@code arcNextPhantom} / {@code arcPrevPhantom}.
 */
final class SweepVertex {
   static final int NONE = 0;
   static final int OPEN_START = 1;
   static final int OPEN_END = 2;
   static final int LOCAL_MAX = 4;
   static final int LOCAL_MIN = 8;
   static final int ARC_VIRTUAL = 16;

   Point pt;
   SweepVertex next;
   SweepVertex prev;
   int flags;
   /** Non-null when the edge from this vertex to next is an arc. */
   EdgeArc edgeArc;
   /** First phantom on the arc edge leaving this vertex; null = use ring.next. */
   SweepVertex arcNextPhantom;
   /** Last phantom on the arc edge arriving at this vertex; null = use ring.prev. */
   SweepVertex arcPrevPhantom;

   SweepVertex(Point pt, int flags, SweepVertex prev) {
      this.pt = pt;
      this.flags = flags;
      this.next = null;
      this.prev = prev;
   }

   /** Arc-aware next vertex: arc-phantoms advance to ring.next, real vertices use arcNextPhantom when set. */
   static SweepVertex walkNext(SweepVertex v) {
      // Phantoms are only ever linked to their neighbours on the same arc, so plain next/prev is
      // correct for them.
      if ((v.flags & ARC_VIRTUAL) != 0) {
         return v.next;
      }
      // Real vertices enter the phantom chain when their outgoing edge has one; otherwise they use
      // ring.next directly.
      return v.arcNextPhantom != null ? v.arcNextPhantom : v.next;
   }

   /** Arc-aware prev vertex: arc-phantoms retreat to ring.prev, real vertices use arcPrevPhantom when set. */
   static SweepVertex walkPrev(SweepVertex v) {
      if ((v.flags & ARC_VIRTUAL) != 0) {
         return v.prev;
      }
      return v.arcPrevPhantom != null ? v.arcPrevPhantom : v.prev;
   }

}
