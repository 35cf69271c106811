package ca.lanrazo.cam.operation.vcarve.medialaxis;

/**
 * Quality/accuracy tunables for one plan.
 */
record Tolerances(
        double zLinearTolerance,
        double maxRaise,
        double xyArcTolerance,
        double sagittaThreshold,
        double significanceThreshold
) {}
