package ca.lanrazo.polygon.clip;

import ca.lanrazo.polygon.ExecutionStrategy;
import ca.lanrazo.polygon.FillRule;
import ca.lanrazo.polygon.Polygon;
import ca.lanrazo.polygon.PolygonSet;
import ca.lanrazo.polygon.internal.ParallelExecutor;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * Precise, curve-aware polygon clipping. Supports union, difference, intersection, and XOR
 * operations on potentially complex, multi-contour polygons including arc-bearing edges.
 * <p>
 * Every operation is available as both a convenience overload ({@code union(subject, clip)})
 * and a tuned overload ({@code union(subject, clip, fillRule, epsilon)}).
 */
public final class PolygonClipper {

  private PolygonClipper() {}

  // ---- Unified entry points ----

  /** Union: {@code subject OR clip}. */
  public static PolygonSet union(PolygonSet subject, PolygonSet clip) {
    // The default epsilon 1e-09 matches the tolerance used by the arc intersection routines.
    return execute(subject, clip, BooleanOp.UNION, FillRule.NON_ZERO, 1e-09);
  }

  /** Union with explicit fill rule. */
  public static PolygonSet union(PolygonSet subject, PolygonSet clip, FillRule fillRule) {
    return execute(subject, clip, BooleanOp.UNION, fillRule, 1e-09);
  }

  /** Union with explicit fill rule and snap epsilon. */
  public static PolygonSet union(
      PolygonSet subject, PolygonSet clip, FillRule fillRule, double epsilon) {
    return execute(subject, clip, BooleanOp.UNION, fillRule, epsilon);
  }

  /** Difference: {@code subject minus clip}. */
  public static PolygonSet difference(PolygonSet subject, PolygonSet clip) {
    return execute(subject, clip, BooleanOp.DIFFERENCE, FillRule.NON_ZERO, 1e-09);
  }

  /** Difference with explicit fill rule. */
  public static PolygonSet difference(PolygonSet subject, PolygonSet clip, FillRule fillRule) {
    return execute(subject, clip, BooleanOp.DIFFERENCE, fillRule, 1e-09);
  }

  /** Difference with explicit fill rule and snap epsilon. */
  public static PolygonSet difference(
      PolygonSet subject, PolygonSet clip, FillRule fillRule, double epsilon) {
    return execute(subject, clip, BooleanOp.DIFFERENCE, fillRule, epsilon);
  }

  /** Intersection: regions where both sets overlap. */
  public static PolygonSet intersection(PolygonSet subject, PolygonSet clip) {
    return execute(subject, clip, BooleanOp.INTERSECTION, FillRule.NON_ZERO, 1e-09);
  }

  /** Intersection with explicit fill rule. */
  public static PolygonSet intersection(PolygonSet subject, PolygonSet clip, FillRule fillRule) {
    return execute(subject, clip, BooleanOp.INTERSECTION, fillRule, 1e-09);
  }

  /** Intersection with explicit fill rule and snap epsilon. */
  public static PolygonSet intersection(
      PolygonSet subject, PolygonSet clip, FillRule fillRule, double epsilon) {
    return execute(subject, clip, BooleanOp.INTERSECTION, fillRule, epsilon);
  }

  /** Exclusive or: symmetric difference. */
  public static PolygonSet xor(PolygonSet subject, PolygonSet clip) {
    return execute(subject, clip, BooleanOp.XOR, FillRule.NON_ZERO, 1e-09);
  }

  /** XOR with explicit fill rule. */
  public static PolygonSet xor(PolygonSet subject, PolygonSet clip, FillRule fillRule) {
    return execute(subject, clip, BooleanOp.XOR, fillRule, 1e-09);
  }

  /** XOR with explicit fill rule and snap epsilon. */
  public static PolygonSet xor(
      PolygonSet subject, PolygonSet clip, FillRule fillRule, double epsilon) {
    return execute(subject, clip, BooleanOp.XOR, fillRule, epsilon);
  }

  /**
   * Merge all polygons in {@code sets} into their combined union.
   * <p>Efficient single-pass sweep-line clip (no intermediate unions).</p>
   */
  public static PolygonSet unionAll(List<PolygonSet> sets) {
    return unionAll(sets, FillRule.NON_ZERO);
  }

  /**
   * Merge all polygons in {@code sets} into their combined union with explicit fill rule.
   */
  public static PolygonSet unionAll(List<PolygonSet> sets, FillRule fillRule) {
    return unionAll(sets, fillRule, 1e-09);
  }

  /**
   * Merge all polygons in {@code sets} into their combined union with explicit fill rule and
   * snap epsilon.
   * <p>Uses a single-pass sweep-line clip — all subjects are collected into one engine
   * instance.</p>
   */
  public static PolygonSet unionAll(List<PolygonSet> sets, FillRule fillRule, double epsilon) {
    Objects.requireNonNull(sets, "sets must not be null");
    // An empty list yields an empty set; a single set still gets a sweep pass to merge its polygons.
    if (sets.isEmpty()) return PolygonSet.empty();
    if (sets.size() == 1) return unionAllSinglePass(sets, fillRule, epsilon);
    return unionAllSinglePass(sets, fillRule, epsilon);
  }

  /**
   * Merge all polygons in {@code sets} into their combined union with explicit fill rule,
   * snap epsilon, and execution strategy for parallel processing.
   * <p>When {@code strategy} is serial, or there are at most 8 sets, delegates to the
   * single-pass sweep-line algorithm. Otherwise uses a divide-and-conquer merge that
   * repeatedly unions adjacent pairs in parallel via {@link ParallelExecutor#parallelMap}.</p>
   *
   * @param sets     polygon sets to merge
   * @param fillRule fill rule for the union
   * @param epsilon  snap epsilon for coordinate comparison
   * @param strategy execution strategy for parallel processing
   * @return the union of all input sets
   */
  public static PolygonSet unionAll(List<PolygonSet> sets,
                                    FillRule fillRule,
                                    double epsilon,
                                    ExecutionStrategy strategy) {
    Objects.requireNonNull(sets, "sets must not be null");
    Objects.requireNonNull(strategy, "strategy must not be null");
    if (sets.isEmpty()) return PolygonSet.empty();
    // Same handling as the serial overload, taken before any strategy decision.
    if (sets.size() == 1) return unionAllSinglePass(sets, fillRule, epsilon);

    // Small inputs skip parallelism, since thread overhead would outweigh pairwise merging.
    if (strategy instanceof ExecutionStrategy.Serial
        || sets.size() <= PARALLEL_UNION_THRESHOLD) {
      return unionAllSinglePass(sets, fillRule, epsilon);
    }

    return divideAndConquerUnion(sets, fillRule, epsilon, strategy);
  }

  /**
   * Set counts at or below this use the single-pass sweep even when a parallel strategy is given.
   */
  private static final int PARALLEL_UNION_THRESHOLD = 8;

  private static PolygonSet unionAllSinglePass(
      List<PolygonSet> sets, FillRule fillRule, double epsilon) {
    // All sets are added as subjects with no clip, so the UNION of the subject set alone merges
    // them.
    SweepLineClipper c = new SweepLineClipper(epsilon);
    for (PolygonSet s : sets) {
      c.addSubject(s);
    }
    return c.execute(BooleanOp.UNION, fillRule);
  }

  private static PolygonSet divideAndConquerUnion(
      List<PolygonSet> sets, FillRule fillRule, double epsilon, ExecutionStrategy strategy) {
    List<PolygonSet> current = new ArrayList<>(sets);

    // Each round about halves the list; e.g. 9 sets become 5, then 3, 2 and 1, giving 4 rounds.
    while (current.size() > 1) {
      int pairCount = current.size() / 2;
      // A local record holds one pair for the parallel map step.
      record Pair(PolygonSet a, PolygonSet b) {}
      List<Pair> pairs = new ArrayList<>(pairCount);
      for (int i = 0; i < pairCount; i++) {
        pairs.add(new Pair(current.get(i * 2), current.get(i * 2 + 1)));
      }

      List<PolygonSet> merged = ParallelExecutor.parallelMap(
          pairs, pair -> union(pair.a(), pair.b(), fillRule, epsilon), strategy);

      List<PolygonSet> next = new ArrayList<>(merged);
      // With an odd count the last set has no partner and passes unchanged to the next round.
      if (current.size() % 2 != 0) {
        next.add(current.get(current.size() - 1));
      }
      current = next;
    }

    return current.get(0);
  }

  // ---- Core execution ----

  private static PolygonSet execute(
      PolygonSet subject, PolygonSet clip, BooleanOp op, FillRule fillRule, double epsilon) {
    // Null inputs fail fast here, before any engine is built.
    Objects.requireNonNull(subject, "subject must not be null");
    Objects.requireNonNull(clip, "clip must not be null");

    SweepLineClipper c = new SweepLineClipper(epsilon);
    // Subject must be added as subject and clip as clip; DIFFERENCE and the others are not
    // symmetric.
    c.addSubject(subject);
    c.addClip(clip);
    return c.execute(op, fillRule);
  }

  // ---- Arc linearization ----

  /**
   * Converts all arc-bearing polygons in the set to flat vertex lists, using a default
   * maximum chord length of 0.1. Polygons with no arcs are returned unchanged. If no
   * polygon has arcs, returns {@code ps} itself.
   */
  public static PolygonSet linearizeArcs(PolygonSet ps) {
    return linearizeArcs(ps, 0.1);
  }

  /**
   * Converts all arc-bearing polygons in the set to flat vertex lists using the given
   * maximum chord length. Polygons with no arcs are returned unchanged.
   *
   * @param maxChordLength maximum chord length used when linearizing arcs
   */
  public static PolygonSet linearizeArcs(PolygonSet ps, double maxChordLength) {
    // First pass only checks for arcs so that an arc-free set is returned without copying.
    boolean anyArcs = false;
    for (ca.lanrazo.polygon.Polygon p : ps.polygons()) {
      if (p.hasArcs()) {
        anyArcs = true;
        break;
      }
    }
    if (!anyArcs) return ps;

    List<ca.lanrazo.polygon.Polygon> result =
        new ArrayList<>(ps.size());
    for (ca.lanrazo.polygon.Polygon p : ps.polygons()) {
      // Arc-free polygons are reused as they are, not copied.
      result.add(p.hasArcs() ? p.linearized(maxChordLength) : p);
    }
    return new PolygonSet(result);
  }
}
