package ca.lanrazo.cam.operation.contour;

import ca.lanrazo.cam.geometry.ArcSegment;
import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.PathSegment;
import ca.lanrazo.cam.geometry.Point3D;

import java.util.ArrayList;
import java.util.List;

/**
 * Picks default tab centers along a tab-eligible contour. Tabs are spaced evenly; a tab that
 * would sit on an arc or too close to a sharp corner is nudged within a window of ±40% of the
 * spacing to the nearest position with enough flat clearance, if one exists.
 */
final class AutoTabPlacer {

  /** Number of scan steps across the window. */
  private static final int SAMPLES = 32;

  /** Angle between segment-endpoint tangents above which a join counts as a sharp corner. */
  private static final double SHARP_CORNER_RADIANS = Math.toRadians(30);

  /** Candidate window as a fraction of the spacing: ±40% = 80% of one interval. */
  private static final double NUDGE_FRACTION = 0.4;

  /** Parameter span at segment ends used to estimate tangent directions. */
  private static final double TANGENT_EPS = 0.01;

  /** Tolerance for arc-span bounds and score comparisons. */
  private static final double EPS = 1e-9;

  private AutoTabPlacer() {}

  /**
   * Centers for {@code count} evenly spaced tabs: each ideal position stays if it is already
   * clear of corners; otherwise the clearest position in the candidate window wins if it is clear
   * enough; otherwise the ideal position stands.
   *
   * @param edge the edge path the tabs sit on
   * @param count number tabs to position
   * @param tabWidth the tab length along the path (half of it must stay clear of corners)
   * @param pathLength length of the tab-eligible contour portion
   * @param isClosed whether the tab-eligible contour wraps around
   * @return one center distance along the path per tab
   */
  static List<Double> centers(
      Path edge, int count, double tabWidth, double pathLength, boolean isClosed) {
    Corners corners = Corners.of(edge, pathLength, isClosed);
    // count must be positive; zero makes the spacing infinite and the positions NaN.
    double spacing = pathLength / count;
    double window = spacing * NUDGE_FRACTION;
    // Closed paths shift tabs by half a spacing; open paths start the first tab at the path start.
    double offset = isClosed ? spacing / 2.0 : 0.0;
    // A tab centre needs half the tab width of clear run on each side so the whole tab stays off
    // arcs and sharp corners.
    double minFlat = tabWidth / 2.0;

    List<Double> centers = new ArrayList<>(count);
    for (int i = 0; i < count; i++) {
      double ideal = wrapOrClamp(spacing * i + offset, pathLength, isClosed);
      centers.add(nudgeToFlat(ideal, window, minFlat, corners, pathLength, isClosed));
    }
    return centers;
  }

  /**
   * Scans the window around {@code ideal} for the position with the greatest flat clearance,
   * preferring the smallest displacement on ties. The found position is used only if its
   * clearance reaches {@code minFlat}.
   */
  private static double nudgeToFlat(
      double ideal, double window, double minFlat, Corners corners, double pathLength, boolean isClosed) {
    double idealClear = corners.flatClearance(ideal, pathLength, isClosed);
    if (idealClear >= minFlat) return ideal;

    double best = ideal;
    double bestScore = idealClear;
    double bestDisp = 0.0;
    for (int k = 0; k <= SAMPLES; k++) {
      // SAMPLES+1 evenly spaced points cover ideal minus window to ideal plus window inclusive;
      // with spacing 25 the window is ±10 mm in 20/32 mm steps.
      double d = wrapOrClamp(ideal - window + 2.0 * window * k / SAMPLES, pathLength, isClosed);
      double sc = corners.flatClearance(d, pathLength, isClosed);
      double disp = displacement(d, ideal, pathLength, isClosed);
      // Only a strictly better clearance wins; near-equal scores fall back to the smaller
      // displacement so tabs move as little as possible.
      if (sc > bestScore + EPS
          || (Math.abs(sc - bestScore) <= EPS && disp < bestDisp)) {
        best = d;
        bestScore = sc;
        bestDisp = disp;
      }
    }
    // If no sample reaches minFlat the ideal position is kept instead of a partial improvement.
    return bestScore >= minFlat ? best : ideal;
  }

  private static double displacement(double d, double ideal, double pathLength, boolean isClosed) {
    double diff = Math.abs(d - ideal);
    // On a closed path distance is measured the short way round, e.g. 5 and 95 on a length of 100
    // are 10 apart.
    return isClosed ? Math.min(diff, pathLength - diff) : diff;
  }

  private static double wrapOrClamp(double d, double pathLength, boolean isClosed) {
    if (isClosed) {
      double m = d % pathLength;
      // Java's % keeps the sign of the dividend, so negative positions are shifted into [0,
      // pathLength).
      return m < 0 ? m + pathLength : m;
    }
    // Open paths clamp instead of wrapping, so positions near either end can coincide at the
    // endpoint.
    return Math.max(0.0, Math.min(pathLength, d));
  }

  /**
   * Whether the XY direction changes by more than {@link #SHARP_CORNER_RADIANS} between the end
   * of {@code incoming} and the start of {@code outgoing}.
   */
  private static boolean isSharp(PathSegment incoming, PathSegment outgoing) {
    double[] in = direction(incoming, 1.0 - TANGENT_EPS, 1.0);
    double[] out = direction(outgoing, 0.0, TANGENT_EPS);
    double dot = in[0] * out[0] + in[1] * out[1];
    double cross = in[0] * out[1] - in[1] * out[0];
    // atan2 of |cross| and dot gives the unsigned turn angle in [0, π], robust for both tiny and
    // near-reversing turns.
    return Math.atan2(Math.abs(cross), dot) > SHARP_CORNER_RADIANS;
  }

  private static double[] direction(PathSegment seg, double t0, double t1) {
    Point3D a = seg.getPointAt(t0);
    Point3D b = seg.getPointAt(t1);
    return new double[] {b.x() - a.x(), b.y() - a.y()};
  }

  /**
   * The path's geometry constraints: arc spans and points (arc endpoints and sharp joins) that
   * tabs keep clear of.
   */
  private static final class Corners {
    private final double[] arcStart;
    private final double[] arcEnd;
    private final double[] avoidPoints;

    private Corners(double[] arcStart, double[] arcEnd, double[] avoidPoints) {
      this.arcStart = arcStart;
      this.arcEnd = arcEnd;
      this.avoidPoints = avoidPoints;
    }

    static Corners of(Path path, double pathLength, boolean isClosed) {
      List<PathSegment> segs = path.getSegments();
      int n = segs.size();
      // An open path has no join after its last segment; a closed one also joins the last back to
      // the first.
      int junctions = isClosed ? n : n - 1;
      List<double[]> arcs = new ArrayList<>();
      List<Double> pts = new ArrayList<>();
      double cum = 0.0;
      for (int i = 0; i < n; i++) {
        PathSegment seg = segs.get(i);
        double end = cum + seg.getLength();
        if (seg instanceof ArcSegment) {
          arcs.add(new double[] {cum, end});
          // Arc endpoints are avoid points because the join into or out of an arc need not be
          // tangent-smooth for a tab.
          pts.add(cum % pathLength);
          pts.add(end % pathLength);
        } else if (i < junctions) {
          PathSegment next = segs.get((i + 1) % n);
          // Joins into an arc are skipped here because the arc's own start point is already
          // recorded.
          if (!(next instanceof ArcSegment) && isSharp(seg, next)) {
            pts.add(end % pathLength);
          }
        }
        cum = end;
      }
      return new Corners(column(arcs, 0), column(arcs, 1), toArray(pts));
    }

    /** Clearance of {@code d} — 0 inside any arc, else distance to the nearest avoid point. */
    double flatClearance(double d, double pathLength, boolean isClosed) {
      for (int i = 0; i < arcStart.length; i++) {
        // Arc spans use unwrapped cumulative distances, so d is expected in [0, pathLength).
        if (d >= arcStart[i] - EPS && d <= arcEnd[i] + EPS) return 0.0;
      }
      // With no arcs or avoid points every position has unlimited clearance, so the ideal centre
      // always stands.
      double best = Double.MAX_VALUE;
      for (double p : avoidPoints) {
        double diff = Math.abs(d - p);
        if (isClosed) diff = Math.min(diff, pathLength - diff);
        best = Math.min(best, diff);
      }
      return best;
    }

    private static double[] column(List<double[]> rows, int idx) {
      double[] out = new double[rows.size()];
      for (int i = 0; i < out.length; i++) out[i] = rows.get(i)[idx];
      return out;
    }

    private static double[] toArray(List<Double> list) {
      double[] out = new double[list.size()];
      for (int i = 0; i < out.length; i++) out[i] = list.get(i);
      return out;
    }
  }
}
