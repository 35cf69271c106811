/*
 * Holds plain mutable int counters that other code updates directly. Counts build up until reset
 * zeroes every one of them, and summary prints them all as a single key=value line.
 */
package ca.lanrazo.cam.operation.vcarve.medialaxis;

/**
 * Diagnostic counters for the optimizer: control-point counts, partition parts and
 * emitted arc/line counts.
 */
final class OptimizerDiagnostics {

    int branches;
    int totalPoints;
    int totalControlPoints;
    int totalDpParts;
    int dpArcs;
    int dpLines;
    int singleSegParts;
    int emittedArcs;
    int emittedLines;
    int subArcFails;
    int tightHeadroom;

    /**
     * Clears all eleven counters, including the emitted and headroom ones, so the next run starts
     * from zero.
     */
    void reset() {
        totalControlPoints = 0;
        totalPoints = 0;
        branches = 0;
        singleSegParts = 0;
        dpLines = 0;
        dpArcs = 0;
        totalDpParts = 0;
        tightHeadroom = 0;
        subArcFails = 0;
        emittedLines = 0;
        emittedArcs = 0;
    }

    /**
     * Shows the arc, line and single-segment partition counts in parentheses after dpParts, and
     * the emitted counts in parentheses after emitted.
     */
    String summary() {
        return String.format(
                "branches=%d pts=%d ctrlPts=%d dpParts=%d(arcs=%d lines=%d single=%d) emitted(arcs=%d lines=%d subArcFails=%d) tightHeadroom=%d",
                branches, totalPoints, totalControlPoints,
                totalDpParts, dpArcs, dpLines, singleSegParts,
                emittedArcs, emittedLines, subArcFails, tightHeadroom);
    }
}
