package ca.lanrazo.cam.operation.vcarve.medialaxis;

import java.util.List;

/**
 * Control-point indices and their Z depths for a medial-axis branch.
 */
record ControlPoints(List<Integer> keyPoints, double[] controlZ) {}
