package ca.lanrazo.polygon.clip;

/**
 * A local minimum (LM): a vertex where the polygon boundary changes from descending to ascending.
 */
final class SweepLocalMinima {

   final SweepVertex vertex;
   final PathType polytype;
   /**
    * Always false for minima added by SweepInputBuilder.
    */
   final boolean isOpen;

   SweepLocalMinima(SweepVertex vertex, PathType polytype, boolean isOpen) {
      this.vertex = vertex;
      this.polytype = polytype;
      this.isOpen = isOpen;
   }
}
