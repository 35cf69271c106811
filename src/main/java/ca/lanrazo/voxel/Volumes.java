package ca.lanrazo.voxel;

import static java.lang.Math.max;
import static java.lang.Math.min;

import ca.lanrazo.polygon.Arc;
import ca.lanrazo.polygon.BoundingBox;
import ca.lanrazo.polygon.FillRule;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;
import ca.lanrazo.polygon.PolygonSet;
import ca.lanrazo.polygon.Segment;
import ca.lanrazo.voxel.internal.ArcPath;
import ca.lanrazo.voxel.internal.EdgeDistanceIndex;
import ca.lanrazo.voxel.internal.LinePath;
import ca.lanrazo.voxel.internal.ToolPath;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.IntConsumer;

/**
 * Factory methods for creating {@link Volume} instances from geometric primitives.
 *
 * <p>Coordinates are in voxel units. Parameters named {@code ...RadiusSquared} are
 * squared voxel distances.
 */
public final class Volumes {

  private Volumes() {}

  /**
   * Creates an axis-aligned box volume (solid block).
   *
   * @param x1 start X voxel position
   * @param y1 start Y voxel position
   * @param z1 start Z voxel position (bottom)
   * @param x2 end X voxel position
   * @param y2 end Y voxel position
   * @param z2 end Z voxel position (top)
   * @return a new {@link Volume} representing the box
   */
  public static Volume box(int x1, int y1, int z1, int x2, int y2, int z2) {
    return new BoxVolume(min(x1, x2), min(y1, y2), min(z1, z2), max(x1, x2), max(y1, y2),
        max(z1, z2));
  }

  /**
   * Creates a solid sphere volume.
   *
   * <p>The volume is the region where {@code (x-cx)² + (y-cy)² + (z-cz)² <= radiusSquared}.
   * The bounding box is {@code (cx±radius, cy±radius, cz±radius)}.
   *
   * @param cx centre X voxel position
   * @param cy centre Y voxel position
   * @param cz centre Z voxel position
   * @param radiusSquared squared voxel radius
   * @return a new {@link Volume} representing the sphere
   */
  public static Volume sphere(int cx, int cy, int cz, double radiusSquared) {
    return new SphereVolume(cx, cy, cz, radiusSquared);
  }

  /**
   * Creates a cylinder volume (vertical cylindrical pocket/pad).
   *
   * <p>The XY footprint is constant: {@code (x-cx)² + (y-cy)² <= radiusSquared}.
   * The Z extent is {@code [zMin, zMax]}.
   *
   * @param cx centre X voxel position
   * @param cy centre Y voxel position
   * @param zMin minimum Z voxel position
   * @param zMax maximum Z voxel position
   * @param radiusSquared squared voxel radius
   * @return a new {@link Volume} representing the cylinder
   */
  public static Volume cylinder(int cx, int cy, int zMin, int zMax, double radiusSquared) {
    return new CylinderVolume(cx, cy, min(zMin, zMax), max(zMin, zMax), radiusSquared);
  }

  /**
   * Creates a cone volume (radius varies linearly with Z).
   *
   * <p>The XY footprint at height {@code z} has radius
   * {@code r(z) = lerp(bottomRadius, topRadius, (z - zMin) / (zMax - zMin))}.
   *
   * @param cx centre X voxel position
   * @param cy centre Y voxel position
   * @param zMin minimum Z voxel position
   * @param zMax maximum Z voxel position
   * @param bottomRadiusSquared squared voxel radius at zMin
   * @param topRadiusSquared squared voxel radius at zMax
   * @return a new {@link Volume} representing the cone
   */
  public static Volume cone(
      int cx, int cy, int zMin, int zMax, double bottomRadiusSquared, double topRadiusSquared) {
    int zLo = min(zMin, zMax);
    int zHi = max(zMin, zMax);
    // Swap radii if zMin > zMax
    double bottomR2 = zLo == zMin ? bottomRadiusSquared : topRadiusSquared;
    // The radii follow their Z ends: if the caller passes zMin > zMax, the radius given for zMin
    // now belongs to zHi.
    double topR2 = zLo == zMin ? topRadiusSquared : bottomRadiusSquared;
    return new ConeVolume(cx, cy, zLo, zHi, bottomR2, topR2);
  }

  /**
   * Creates an extruded polygon volume using non-zero winding rule.
   *
   * @param polygons the polygons to extrude (supports holes)
   * @param zMin minimum Z voxel position
   * @param zMax maximum Z voxel position
   * @return a new {@link Volume} representing the extruded polygon
   */
  public static Volume polygon(PolygonSet polygons, int zMin, int zMax) {
    return polygon(polygons, zMin, zMax, FillRule.NON_ZERO);
  }

  /**
   * Creates an extruded polygon volume with an explicit fill rule.
   *
   * @param polygons the polygons to extrude
   * @param zMin minimum Z voxel position
   * @param zMax maximum Z voxel position
   * @param fillRule fill rule for hole detection
   * @return a new {@link Volume} representing the extruded polygon
   */
  public static Volume polygon(PolygonSet polygons, int zMin, int zMax, FillRule fillRule) {
    int zLo = min(zMin, zMax);
    int zHi = max(zMin, zMax);
    return new PolygonVolume(polygons, zLo, zHi, fillRule);
  }

  /**
   * Creates a V-groove volume (triangular channel extruded from polygons).
   * Uses non-zero winding rule. No depth limit.
   *
   * @param polygons the polygons defining the groove footprint
   * @param zTop top Z position of the groove
   * @param halfAngle half of the included V-groove angle, in radians (0, pi/2)
   * @return a new {@link Volume} representing the V-groove
   */
  public static Volume vGroove(PolygonSet polygons, int zTop, double halfAngle) {
    // tan(halfAngle) is precomputed so the depth is distance / tan. MAX_VALUE leaves the depth
    // uncapped.
    return new VGrooveVolume(
        polygons, zTop, Math.tan(halfAngle), Double.MAX_VALUE, FillRule.NON_ZERO);
  }

  /**
   * Creates a V-groove volume with a maximum depth constraint.
   * Uses non-zero winding rule.
   *
   * @param polygons the polygons defining the groove footprint
   * @param zTop top Z position of the groove
   * @param halfAngle half of the included V-groove angle, in radians (0, pi/2)
   * @param maxDepth maximum depth (voxels) below zTop
   * @return a new {@link Volume} representing the V-groove
   */
  public static Volume vGroove(
      PolygonSet polygons, int zTop, double halfAngle, double maxDepth) {
    return new VGrooveVolume(polygons, zTop, Math.tan(halfAngle), maxDepth, FillRule.NON_ZERO);
  }

  /**
   * Creates a V-groove volume with a maximum depth and explicit fill rule.
   *
   * @param polygons the polygons defining the groove footprint
   * @param zTop top Z position of the groove
   * @param halfAngle half of the included V-groove angle, in radians (0, pi/2)
   * @param maxDepth maximum depth (voxels) below zTop
   * @param fillRule fill rule for interior detection
   * @return a new {@link Volume} representing the V-groove
   */
  public static Volume vGroove(
      PolygonSet polygons, int zTop, double halfAngle, double maxDepth, FillRule fillRule) {
    return new VGrooveVolume(
        polygons, zTop, Math.tan(halfAngle), maxDepth, fillRule);
  }

  // ---------------------------------------------------------------------------
  // Ball pocket — 3D spherical-bottom end-mill swept inside polygon footprints
  // ---------------------------------------------------------------------------

  /**
   * Creates a ball pocket volume: the region between {@code zBottom} and
   * {@code zTop} reached by a ball endmill whose footprint is the polygon.
   * Points inside the polygon are filled over the whole Z range; outside the
   * polygon the reach grows with height above {@code zBottom} following the
   * ball profile. {@code zTop} and {@code zBottom} may be given in either order.
   *
   * @param polygons the polygons defining the pocket footprint
   * @param zTop top Z plane of the pocket
   * @param zBottom bottom Z plane of the pocket
   * @param radius ball (tool) radius in voxels; must be positive
   * @return a new {@link Volume} representing the ball pocket
   */
  public static Volume ballPocket(
      PolygonSet polygons, int zTop, int zBottom, double radius) {
    return new BallPocketVolume(polygons, zTop, zBottom, radius, 0.0, FillRule.NON_ZERO);
  }

  /**
   * Creates a tapered ball-endmill pocket — a pocket cut with a tool whose
   * body tapers above a hemispherical tip with a half-angle of
   * {@code taperHalfAngle} from the tool axis. Above the tip the radius grows
   * by {@code tan(taperHalfAngle)} per voxel of height.
   *
   * @param polygons the polygons defining the pocket footprint
   * @param zTop top Z plane of the pocket
   * @param zBottom bottom Z plane of the pocket
   * @param radius ball tip radius in voxels; must be positive
   * @param taperHalfAngle taper half-angle in radians;
   *        must be in {@code [0, π/2)} — {@code 0} matches a pure ball pocket
   * @return a new {@link Volume} representing the tapered ball pocket
   */
  public static Volume taperedBallPocket(
      PolygonSet polygons, int zTop, int zBottom, double radius, double taperHalfAngle) {
    return new BallPocketVolume(polygons, zTop, zBottom, radius, taperHalfAngle, FillRule.NON_ZERO);
  }

  /**
   * Creates a tapered ball-endmill pocket with an explicit fill rule. See
   * {@link #taperedBallPocket(PolygonSet, int, int, double, double)} for the
   * meaning of {@code taperHalfAngle}.
   */
  public static Volume taperedBallPocket(
      PolygonSet polygons,
      int zTop,
      int zBottom,
      double radius,
      double taperHalfAngle,
      FillRule fillRule) {
    return new BallPocketVolume(polygons, zTop, zBottom, radius, taperHalfAngle, fillRule);
  }

  // ---------------------------------------------------------------------------
  // Round groove — 3D V + round-blend groove swept inside polygon footprints
  // ---------------------------------------------------------------------------

  /**
   * Creates a round groove volume with untapered body: a groove inside the
   * polygon footprint whose depth below {@code zTop} grows with the distance
   * from the polygon edge following a ball profile of the given radius, down
   * to at most {@code zTop - maxDepth}.
   *
   * @param polygons the polygons defining the groove footprint
   * @param zTop top Z plane of the groove
   * @param radius ball (tool) radius in voxels; must be positive
   * @param maxDepth maximum groove depth below {@code zTop} (voxels); must be positive
   * @return a new {@link Volume} representing the round groove
   */
  public static Volume roundGroove(
      PolygonSet polygons, int zTop, double radius, double maxDepth) {
    return new RoundGrooveVolume(polygons, zTop, radius, 0.0, maxDepth, FillRule.NON_ZERO);
  }

  /**
   * Creates a round groove volume with an explicit fill rule. See
   * {@link #roundGroove(PolygonSet, int, double, double)} for semantics.
   */
  public static Volume roundGroove(
      PolygonSet polygons, int zTop, double radius, double maxDepth, FillRule fillRule) {
    return new RoundGrooveVolume(polygons, zTop, radius, 0.0, maxDepth, fillRule);
  }

  /**
   * Creates a TAPERED round groove volume: like
   * {@link #roundGroove(PolygonSet, int, double, double)} but beyond the ball
   * tip the depth grows by {@code 1 / tan(taperHalfAngle)} per voxel of
   * distance from the edge.
   *
   * @param polygons the polygons defining the groove footprint
   * @param zTop top Z plane of the groove
   * @param radius ball tip radius in voxels; must be positive
   * @param taperHalfAngle taper half-angle in radians;
   *        must be in {@code [0, π/2)} — {@code 0} matches untapered
   * @param maxDepth maximum groove depth below {@code zTop} (voxels); must be positive
   * @return a new {@link Volume} representing the tapered round groove
   */
  public static Volume taperedRoundGroove(
      PolygonSet polygons,
      int zTop,
      double radius,
      double taperHalfAngle,
      double maxDepth) {
    return new RoundGrooveVolume(polygons, zTop, radius, taperHalfAngle, maxDepth, FillRule.NON_ZERO);
  }

  /**
   * Creates a tapered round groove volume with an explicit fill rule. See
   * {@link #taperedRoundGroove(PolygonSet, int, double, double, double)} for semantics.
   */
  public static Volume taperedRoundGroove(
      PolygonSet polygons,
      int zTop,
      double radius,
      double taperHalfAngle,
      double maxDepth,
      FillRule fillRule) {
    return new RoundGrooveVolume(polygons, zTop, radius, taperHalfAngle, maxDepth, fillRule);
  }

  /**
   * Creates a capsule volume where the bit's Z position is fixed (same at both ends).
   * Delegates to {@link #lineSweep(double, double, double, double, int, int, int, int, double,
   * double)} with {@code zEnd = zStart} and zero bit extent.
   *
   * @param x1 start X voxel position
   * @param y1 start Y voxel position
   * @param x2 end X voxel position
   * @param y2 end Y voxel position
   * @param z Z voxel position (bottom of capsule)
   * @param bitRadiusSquared squared voxel radius of the swept bit
   * @return a new {@link Volume} representing the capsule
   */
  public static Volume lineSweep(
      double x1, double y1, double x2, double y2, int z, double bitRadiusSquared) {
    // The bit has zero height and zStart == zEnd, so the sweep is a flat capsule one voxel layer
    // thick at z.
    return lineSweep(x1, y1, x2, y2, z, z, 0, 0, bitRadiusSquared, bitRadiusSquared);
  }

  /**
   * Creates a swept volume with linear Z interpolation and uniform bit radius.
   * Delegates to {@link #lineSweep(double, double, double, double, int, int, int, int, double,
   * double)} with zero bit extent.
   *
   * @param x1 start X voxel position
   * @param y1 start Y voxel position
   * @param x2 end X voxel position
   * @param y2 end Y voxel position
   * @param zStart Z at the start point
   * @param zEnd Z at the end point
   * @param bitRadiusSquared squared voxel radius
   * @return a new {@link Volume} representing the swept bit
   */
  public static Volume lineSweep(
      double x1, double y1, double x2, double y2, int zStart, int zEnd, double bitRadiusSquared) {
    return lineSweep(x1, y1, x2, y2, zStart, zEnd, 0, 0, bitRadiusSquared, bitRadiusSquared);
  }

  /**
   * Creates a swept volume with linear Z interpolation and a tapered bit cross-section.
   *
   * <p>The bit's XY footprint at each point is a disc. The radius at normalised Z position
   * {@code h} (0 at bottom, 1 at top of bit) is:
   * {@code r(h) = sqrt(bottomRadiusSquared) + h * (sqrt(topRadiusSquared) - sqrt(bottomRadiusSquared))}.
   *
   * <p>The bit's Z extent is {@code [bitZMin, bitZMax]} where both are integers.
   *
   * <p>For Z, the swept centreline path moves linearly from {@code zStart} to {@code zEnd}.
   *
   * @param x1 start X voxel position
   * @param y1 start Y voxel position
   * @param x2 end X voxel position
   * @param y2 end Y voxel position
   * @param zStart Z at the start point
   * @param zEnd Z at the end point
   * @param bitZMin bottom of the bit's Z range (in local coordinates)
   * @param bitZMax top of the bit's Z range (in local coordinates)
   * @param bottomRadiusSquared squared voxel radius at the bit's bottom (bitZMin)
   * @param topRadiusSquared squared voxel radius at the bit's top (bitZMax)
   * @return a new {@link Volume} representing the tapered swept bit
   */
  public static Volume lineSweep(
      double x1,
      double y1,
      double x2,
      double y2,
      int zStart,
      int zEnd,
      int bitZMin,
      int bitZMax,
      double bottomRadiusSquared,
      double topRadiusSquared) {
    return new SweptVolume(
        new LinePath(x1, y1, x2, y2),
        zStart,
        zEnd,
        bitZMin,
        bitZMax,
        bottomRadiusSquared,
        topRadiusSquared,
        0);
  }

  /**
   * Creates a swept volume with linear Z interpolation, a tapered bit cross-section and a
   * bottom corner radius. A corner radius of 0 gives a square flat bottom.
   */
  public static Volume lineSweep(
      double x1,
      double y1,
      double x2,
      double y2,
      int zStart,
      int zEnd,
      int bitZMin,
      int bitZMax,
      double bottomRadiusSquared,
      double topRadiusSquared,
      double cornerRadius) {
    return new SweptVolume(
        new LinePath(x1, y1, x2, y2),
        zStart,
        zEnd,
        bitZMin,
        bitZMax,
        bottomRadiusSquared,
        topRadiusSquared,
        cornerRadius);
  }

  /**
   * Creates an arc capsule volume where the bit's Z position is fixed.
   * Delegates to
   * {@link #arcSweep(double, double, double, double, double, int, int, int, int, double, double)}
   * with {@code zEnd = zStart} and zero bit extent.
   */
  public static Volume arcSweep(
      double arcCenterX,
      double arcCenterY,
      double arcRadius,
      double startAngle,
      double sweepAngle,
      int z,
      double bitRadiusSquared) {
    return arcSweep(
        arcCenterX,
        arcCenterY,
        arcRadius,
        startAngle,
        sweepAngle,
        z,
        z,
        0,
        0,
        bitRadiusSquared,
        bitRadiusSquared);
  }

  /**
   * Creates an arc swept volume with linear Z interpolation and uniform bit radius.
   * Delegates to
   * {@link #arcSweep(double, double, double, double, double, int, int, int, int, double, double)}
   * with zero bit extent.
   */
  public static Volume arcSweep(
      double arcCenterX,
      double arcCenterY,
      double arcRadius,
      double startAngle,
      double sweepAngle,
      int zStart,
      int zEnd,
      double bitRadiusSquared) {
    return arcSweep(
        arcCenterX,
        arcCenterY,
        arcRadius,
        startAngle,
        sweepAngle,
        zStart,
        zEnd,
        0,
        0,
        bitRadiusSquared,
        bitRadiusSquared);
  }

  /**
   * Creates an arc swept volume with linear Z interpolation and a tapered bit cross-section.
   *
   * <p>The bit sweeps along a circular arc. The bit's XY footprint at each point is a disc.
   * The Z extent is {@code [bitZMin, bitZMax]}. The swept centreline path moves linearly
   * from {@code zStart} to {@code zEnd}.
   *
   * @param arcCenterX X of the arc centre (voxel position)
   * @param arcCenterY Y of the arc centre (voxel position)
   * @param arcRadius arc radius (voxels)
   * @param startAngle start angle in radians
   * @param sweepAngle sweep angle in radians
   * @param zStart Z at the start of the arc
   * @param zEnd Z at the end of the arc
   * @param bitZMin bottom of the bit's Z range (in local coordinates)
   * @param bitZMax top of the bit's Z range (in local coordinates)
   * @param bottomRadiusSquared squared voxel radius at the bit's bottom (bitZMin)
   * @param topRadiusSquared squared voxel radius at the bit's top (bitZMax)
   * @return a new {@link Volume} representing the tapered swept bit along the arc
   */
  public static Volume arcSweep(
      double arcCenterX,
      double arcCenterY,
      double arcRadius,
      double startAngle,
      double sweepAngle,
      int zStart,
      int zEnd,
      int bitZMin,
      int bitZMax,
      double bottomRadiusSquared,
      double topRadiusSquared) {
    return new SweptVolume(
        new ArcPath(arcCenterX, arcCenterY, arcRadius, startAngle, sweepAngle),
        zStart,
        zEnd,
        bitZMin,
        bitZMax,
        bottomRadiusSquared,
        topRadiusSquared,
        0);
  }

  /**
   * Creates an arc swept volume with linear Z interpolation, a tapered bit cross-section and
   * a bottom corner radius. A corner radius of 0 gives a square flat bottom.
   */
  public static Volume arcSweep(
      double arcCenterX,
      double arcCenterY,
      double arcRadius,
      double startAngle,
      double sweepAngle,
      int zStart,
      int zEnd,
      int bitZMin,
      int bitZMax,
      double bottomRadiusSquared,
      double topRadiusSquared,
      double cornerRadius) {
    return new SweptVolume(
        new ArcPath(arcCenterX, arcCenterY, arcRadius, startAngle, sweepAngle),
        zStart,
        zEnd,
        bitZMin,
        bitZMax,
        bottomRadiusSquared,
        topRadiusSquared,
        cornerRadius);
  }

  /**
   * Creates a union volume from multiple child volumes.
   *
   * <p>The union contains a voxel if any child volume contains it.
   * Bounding box is the union of all children's bounding boxes.
   * Containment test returns {@link Volume.Containment#INSIDE}
   * if any child reports inside, {@link Volume.Containment#OUTSIDE}
   * if all children report outside, and {@link Volume.Containment#PARTIAL} otherwise.
   *
   * @param volumes the child volumes to union
   * @return a new {@link Volume} representing the union
   */
  public static Volume union(Volume... volumes) {
    if (volumes.length == 0) {
      // An empty union has no meaningful bounds (the min and max would stay at Integer extremes),
      // so it is rejected.
      throw new IllegalArgumentException("At least one volume is required");
    }
    if (volumes.length == 1) {
      // A single volume is returned as is rather than wrapped.
      return volumes[0];
    }
    return new UnionVolume(volumes);
  }

  /**
   * Creates a union volume from a list of child volumes.
   *
   * <p>See {@link #union(Volume...)} for details.
   *
   * @param volumes the child volumes to union
   * @return a new {@link Volume} representing the union
   */
  public static Volume union(List<Volume> volumes) {
    if (volumes.isEmpty()) {
      throw new IllegalArgumentException("At least one volume is required");
    }
    if (volumes.size() == 1) {
      return volumes.get(0);
    }
    return new UnionVolume(volumes.toArray(new Volume[0]));
  }

  /**
   * Clips the given volume to a bounding box intersection.
   *
   * <p>Returns the original volume unchanged when it is already fully inside the clip
   * bounds, otherwise wraps it in a {@link ClippedVolume} whose {@link Volume#test}
   * calls combine the inner volume's tests with a clip-bounds box check.
   */
  static Volume intersection(
      Volume volume,
      int clipMinX, int clipMinY, int clipMinZ,
      int clipMaxX, int clipMaxY, int clipMaxZ) {
    // When the volume's bounds already lie within the clip, clipping cannot change it, so no
    // wrapper is created.
    if (volume.minX() >= clipMinX && volume.maxX() <= clipMaxX
        && volume.minY() >= clipMinY && volume.maxY() <= clipMaxY
        && volume.minZ() >= clipMinZ && volume.maxZ() <= clipMaxZ) {
      return volume;
    }
    return new ClippedVolume(volume, clipMinX, clipMinY, clipMinZ, clipMaxX, clipMaxY, clipMaxZ);
  }

  // -----------------------------------------------------------------------
  // BoxVolume
  // -----------------------------------------------------------------------

  private record BoxVolume(int minX, int minY, int minZ, int maxX, int maxY, int maxZ)
      implements Volume {

    @Override
    public boolean contains(int x, int y, int z) {
      return x >= minX && x <= maxX && y >= minY && y <= maxY && z >= minZ && z <= maxZ;
    }

    @Override
    public Containment test(
        int boxMinX, int boxMinY, int boxMinZ, int boxMaxX, int boxMaxY, int boxMaxZ) {
      // Outside if the test box doesn't overlap the volume
      if (boxMaxX < minX || boxMinX > maxX
          || boxMaxY < minY || boxMinY > maxY
          || boxMaxZ < minZ || boxMinZ > maxZ) {
        return Containment.OUTSIDE;
      }
      // Inside if the test box is entirely within the volume
      if (boxMinX >= minX && boxMaxX <= maxX
          && boxMinY >= minY && boxMaxY <= maxY
          && boxMinZ >= minZ && boxMaxZ <= maxZ) {
        return Containment.INSIDE;
      }
      return Containment.PARTIAL;
    }
  }

  // -----------------------------------------------------------------------
  // SphereVolume
  // -----------------------------------------------------------------------

  private record SphereVolume(int cx, int cy, int cz, double radiusSquared) implements Volume {

    @Override
    public int minX() {
      int r = radiusCeil();
      return cx - r;
    }

    @Override
    public int minY() {
      int r = radiusCeil();
      return cy - r;
    }

    @Override
    public int minZ() {
      int r = radiusCeil();
      return cz - r;
    }

    @Override
    public int maxX() {
      int r = radiusCeil();
      return cx + r;
    }

    @Override
    public int maxY() {
      int r = radiusCeil();
      return cy + r;
    }

    @Override
    public int maxZ() {
      int r = radiusCeil();
      return cz + r;
    }

    @Override
    public boolean contains(int x, int y, int z) {
      double dx = (double) x - cx;
      double dy = (double) y - cy;
      double dz = (double) z - cz;
      return dx * dx + dy * dy + dz * dz <= radiusSquared;
    }

    @Override
    public Containment test(
        int boxMinX, int boxMinY, int boxMinZ, int boxMaxX, int boxMaxY, int boxMaxZ) {
      // Outside: minimum distance from centre to test box exceeds sphere radius.
      double nearDist = nearestDistSq(boxMinX, boxMinY, boxMinZ, boxMaxX, boxMaxY, boxMaxZ);
      if (nearDist > radiusSquared) {
        return Containment.OUTSIDE;
      }
      // Inside: the farthest corner of the test box is within the sphere radius.
      double farDist = farthestCornerDistSq(boxMinX, boxMinY, boxMinZ, boxMaxX, boxMaxY, boxMaxZ);
      if (farDist <= radiusSquared) {
        return Containment.INSIDE;
      }
      return Containment.PARTIAL;
    }

    /** Returns the minimum squared distance from centre to the box. */
    private double nearestDistSq(
        int boxMinX, int boxMinY, int boxMinZ, int boxMaxX, int boxMaxY, int boxMaxZ) {
      // Per axis, the distance is zero when the centre lies within the box's span, otherwise the
      // gap to the nearer face.
      double dx = Math.max(boxMinX - cx, Math.max(0, cx - boxMaxX));
      double dy = Math.max(boxMinY - cy, Math.max(0, cy - boxMaxY));
      double dz = Math.max(boxMinZ - cz, Math.max(0, cz - boxMaxZ));
      return dx * dx + dy * dy + dz * dz;
    }

    /**
     * Returns the maximum squared distance from centre to the farthest
     * corner of the box. Uses independent axis maximisation, which is
     * the exact farthest corner since distance is separable per axis.
     */
    private double farthestCornerDistSq(
        int boxMinX, int boxMinY, int boxMinZ, int boxMaxX, int boxMaxY, int boxMaxZ) {
      double dx = Math.max(Math.abs((double) boxMinX - cx), Math.abs((double) boxMaxX - cx));
      double dy = Math.max(Math.abs((double) boxMinY - cy), Math.abs((double) boxMaxY - cy));
      double dz = Math.max(Math.abs((double) boxMinZ - cz), Math.abs((double) boxMaxZ - cz));
      return dx * dx + dy * dy + dz * dz;
    }

    private int radiusCeil() {
      // The radius is rounded up so the integer bounds never cut off a voxel that is inside.
      return (int) Math.ceil(Math.sqrt(radiusSquared));
    }
  }

  // -----------------------------------------------------------------------
  // CylinderVolume
  // -----------------------------------------------------------------------

  private record CylinderVolume(int cx, int cy, int zMin, int zMax, double radiusSquared)
      implements Volume {

    @Override
    public int minX() {
      int r = radiusCeil();
      return cx - r;
    }

    @Override
    public int minY() {
      int r = radiusCeil();
      return cy - r;
    }

    @Override
    public int minZ() {
      return zMin;
    }

    @Override
    public int maxX() {
      int r = radiusCeil();
      return cx + r;
    }

    @Override
    public int maxY() {
      int r = radiusCeil();
      return cy + r;
    }

    @Override
    public int maxZ() {
      return zMax;
    }

    @Override
    public boolean contains(int x, int y, int z) {
      if (z < zMin || z > zMax) {
        return false;
      }
      double dx = (double) x - cx;
      double dy = (double) y - cy;
      return dx * dx + dy * dy <= radiusSquared;
    }

    @Override
    public Containment test(
        int boxMinX, int boxMinY, int boxMinZ, int boxMaxX, int boxMaxY, int boxMaxZ) {
      // Outside: test box doesn't overlap the cylinder in Z
      if (boxMaxZ < zMin || boxMinZ > zMax) {
        return Containment.OUTSIDE;
      }
      // Outside: minimum XY distance from centre to test box exceeds cylinder radius
      double nearDist = nearestDistSqXy(boxMinX, boxMinY, boxMaxX, boxMaxY);
      if (nearDist > radiusSquared) {
        return Containment.OUTSIDE;
      }
      // Inside: the farthest XY corner fits AND the whole Z extent is inside
      boolean zInside = boxMinZ >= zMin && boxMaxZ <= zMax;
      double farDist = farthestCornerDistSqXy(boxMinX, boxMinY, boxMaxX, boxMaxY);
      if (zInside && farDist <= radiusSquared) {
        return Containment.INSIDE;
      }
      return Containment.PARTIAL;
    }

    private double nearestDistSqXy(int boxMinX, int boxMinY, int boxMaxX, int boxMaxY) {
      double dx = Math.max(boxMinX - cx, Math.max(0, cx - boxMaxX));
      double dy = Math.max(boxMinY - cy, Math.max(0, cy - boxMaxY));
      return dx * dx + dy * dy;
    }

    private double farthestCornerDistSqXy(int boxMinX, int boxMinY, int boxMaxX, int boxMaxY) {
      double dx = Math.max(Math.abs((double) boxMinX - cx), Math.abs((double) boxMaxX - cx));
      double dy = Math.max(Math.abs((double) boxMinY - cy), Math.abs((double) boxMaxY - cy));
      return dx * dx + dy * dy;
    }

    private int radiusCeil() {
      return (int) Math.ceil(Math.sqrt(radiusSquared));
    }
  }

  // -----------------------------------------------------------------------
  // ConeVolume
  // -----------------------------------------------------------------------

  private record ConeVolume(
      int cx, int cy, int zMin, int zMax, double bottomRadiusSquared, double topRadiusSquared)
      implements Volume {

    @Override
    public int minX() {
      int r = maxRadiusCeil();
      return cx - r;
    }

    @Override
    public int minY() {
      int r = maxRadiusCeil();
      return cy - r;
    }

    @Override
    public int minZ() {
      return zMin;
    }

    @Override
    public int maxX() {
      int r = maxRadiusCeil();
      return cx + r;
    }

    @Override
    public int maxY() {
      int r = maxRadiusCeil();
      return cy + r;
    }

    @Override
    public int maxZ() {
      return zMax;
    }

    @Override
    public boolean contains(int x, int y, int z) {
      if (z < zMin || z > zMax) {
        return false;
      }
      double r2 = radiusSquaredAt(z);
      double dx = (double) x - cx;
      double dy = (double) y - cy;
      return dx * dx + dy * dy <= r2;
    }

    @Override
    public Containment test(
        int boxMinX, int boxMinY, int boxMinZ, int boxMaxX, int boxMaxY, int boxMaxZ) {
      // Outside: test box doesn't overlap in Z
      if (boxMaxZ < zMin || boxMinZ > zMax) {
        return Containment.OUTSIDE;
      }
      // Determine the Z range that overlaps
      int clampedZMin = Math.max(boxMinZ, zMin);
      int clampedZMax = Math.min(boxMaxZ, zMax);

      // The maximum cone radius within the overlapping Z range
      double maxR2 = maxRadiusSquaredInRange(clampedZMin, clampedZMax);
      double nearDist = nearestDistSqXy(boxMinX, boxMinY, boxMaxX, boxMaxY);
      if (nearDist > maxR2) {
        return Containment.OUTSIDE;
      }

      // Inside: test box entirely within the Z range and the farthest XY corner
      // fits in the minimum cone radius over the overlapping Z range.
      double minR2 = minRadiusSquaredInRange(clampedZMin, clampedZMax);
      boolean zInside = boxMinZ >= zMin && boxMaxZ <= zMax;
      double farDist = farthestCornerDistSqXy(boxMinX, boxMinY, boxMaxX, boxMaxY);
      if (zInside && farDist <= minR2) {
        return Containment.INSIDE;
      }
      return Containment.PARTIAL;
    }

    /** Returns the squared radius at the given Z via linear interpolation. */
    private double radiusSquaredAt(int z) {
      // A zero-height cone would divide by zero. It uses the bottom radius.
      if (zMax == zMin) {
        return bottomRadiusSquared;
      }
      double t = (double) (z - zMin) / (zMax - zMin);
      double bottomR = Math.sqrt(bottomRadiusSquared);
      double topR = Math.sqrt(topRadiusSquared);
      // The radius is interpolated linearly, not the squared radius, so the side is a straight
      // cone.
      double r = bottomR + t * (topR - bottomR);
      return r * r;
    }

    /**
     * Returns the maximum squared radius within [lo, hi] Z range.
     * For a linear cone the maximum occurs at one of the endpoints.
     */
    private double maxRadiusSquaredInRange(int lo, int hi) {
      return Math.max(radiusSquaredAt(lo), radiusSquaredAt(hi));
    }

    /** Returns the minimum squared radius within [lo, hi] Z range. */
    private double minRadiusSquaredInRange(int lo, int hi) {
      return Math.min(radiusSquaredAt(lo), radiusSquaredAt(hi));
    }

    private double nearestDistSqXy(int boxMinX, int boxMinY, int boxMaxX, int boxMaxY) {
      double dx = Math.max(boxMinX - cx, Math.max(0, cx - boxMaxX));
      double dy = Math.max(boxMinY - cy, Math.max(0, cy - boxMaxY));
      return dx * dx + dy * dy;
    }

    private double farthestCornerDistSqXy(int boxMinX, int boxMinY, int boxMaxX, int boxMaxY) {
      double dx = Math.max(Math.abs((double) boxMinX - cx), Math.abs((double) boxMaxX - cx));
      double dy = Math.max(Math.abs((double) boxMinY - cy), Math.abs((double) boxMaxY - cy));
      return dx * dx + dy * dy;
    }

    private int maxRadiusCeil() {
      double maxR = Math.max(Math.sqrt(bottomRadiusSquared), Math.sqrt(topRadiusSquared));
      return (int) Math.ceil(maxR);
    }
  }

  // -----------------------------------------------------------------------
  // PolygonVolume
  // -----------------------------------------------------------------------

  /**
   * Extruded polygon volume using a scanline winding-rule table for per-voxel
   * queries and edge-proximity for surface/boundary voxels.
   *
   * <p>Precomputes a per-row scanline table and a cell-grid spatial index over
   * all polygon edges for nearest-edge queries. All structures are built once
   * in the constructor and are immutable after.
   */
  private static final class PolygonVolume implements Volume {

    private final int zMin;
    private final int zMax;
    private final FillRule fillRule;

    // Straight edges only — used by anyEdgeCrossesOrInsideBox and nearest-edge queries
    private final List<Segment> straightEdges;
    // Arcs only — used by anyArcCrossesOrInsideBox and nearest-edge queries
    private final Arc[] arcs;
    // Y-monotone arc pieces — used by the scanline build
    private final ArcMonoPiece[] arcPieces;
    private final int cachedMinX;
    private final int cachedMinY;
    private final int cachedMaxX;
    private final int cachedMaxY;

    // Straight edges as parallel coordinate arrays
    private final double[] edgeAx, edgeAy, edgeBx, edgeBy;
    // Linear scanline: scanX[row][j] = j-th boundary x of row; scanSuffix[row][j] = winding right of bin j
    private final double[][] scanX;
    private final int[][] scanSuffix;
    private final int numStraight;
    // Spatial index for minDistToEdge — cell-bucket grid over all edges
    private final EdgeGrid edgeGrid;

    PolygonVolume(PolygonSet polygons, int zMin, int zMax, FillRule fillRule) {
      this.zMin = zMin;
      this.zMax = zMax;
      this.fillRule = fillRule;

      List<Segment> segs = new ArrayList<>();
      List<Arc> arcList = new ArrayList<>();
      // Parallel list: [startY, endY] for each arc — matches arcList order
      List<double[]> arcEndpointY = new ArrayList<>();
      for (Polygon poly : polygons.polygons()) {
        List<Point> verts = poly.vertices();
        int n = verts.size();
        for (int i = 0; i < n; i++) {
          Arc arc = poly.edgeToArc(i);
          if (arc != null) {
            arcList.add(arc);
            // Endpoint Ys come from the polygon's own vertices rather than being recomputed from
            // the arc angles, so arc crossings meet adjacent straight edges exactly.
            arcEndpointY.add(new double[] {verts.get(i).y(), verts.get((i + 1) % n).y()});
          } else {
            segs.add(new Segment(verts.get(i), verts.get((i + 1) % n)));
          }
        }
      }
      this.straightEdges = segs;
      this.arcs = arcList.toArray(new Arc[0]);
      this.arcPieces = buildArcPieces(arcs, arcEndpointY);

      int edgeCount = segs.size();
      this.edgeAx = new double[edgeCount];
      this.edgeAy = new double[edgeCount];
      this.edgeBx = new double[edgeCount];
      this.edgeBy = new double[edgeCount];
      for (int i = 0; i < edgeCount; i++) {
        Segment s = segs.get(i);
        edgeAx[i] = s.start().x();
        edgeAy[i] = s.start().y();
        edgeBx[i] = s.end().x();
        edgeBy[i] = s.end().y();
      }

      // Bounds are rounded outward to whole voxels so every voxel touching the polygon lies in
      // range.
      BoundingBox bb = polygons.bounds();
      this.cachedMinX = (int) Math.floor(bb.minX());
      this.cachedMinY = (int) Math.floor(bb.minY());
      this.cachedMaxX = (int) Math.ceil(bb.maxX());
      this.cachedMaxY = (int) Math.ceil(bb.maxY());

      // Linear scanline: precompute per-row sorted boundary x positions + winding-delta
      // suffix sums. Each edge is filtered half-open in Y so a vertex shared by two
      // edges produces exactly one crossing; arcs contribute through their
      // Y-monotone pieces.
      int height = cachedMaxY - cachedMinY + 1;
      this.scanX = new double[height][];
      this.scanSuffix = new int[height][];
      buildScanTable();

      // Primitive ids below this count are straight edges, the rest are arcs
      this.numStraight = edgeCount;

      this.edgeGrid = EdgeGrid.build(
          edgeAx, edgeAy, edgeBx, edgeBy,
          arcs,
          cachedMinX, cachedMinY, cachedMaxX, cachedMaxY);
    }

    /** Precomputes sorted boundary x positions + winding delta suffix sums per row. */
    private void buildScanTable() {
      double[] ixBuf = new double[16];
      int[] idBuf = new int[16];
      for (int row = 0; row < scanX.length; row++) {
        // Each row is sampled at the integer Y of that voxel row. isInsideXy truncates its py to
        // the same row, so queries at integer Y use exactly this table row.
        double y = (double) (cachedMinY + row);
        int count = collectLineIntersections(y, ixBuf, idBuf, 0);
        // The first pass may report more crossings than the buffer holds. In that case the buffer
        // is grown to exactly count and the straight edges are collected again, so every x and
        // delta slot is filled.
        if (count > ixBuf.length) {
          ixBuf = new double[count];
          idBuf = new int[count];
          count = collectLineIntersections(y, ixBuf, idBuf, 0);
        }
        // Arc crossings are appended after the straight-edge crossings. arcStart marks where they
        // begin so an overflow re-run can overwrite only the arc tail.
        int arcStart = count;
        count = collectArcIntersections(y, ixBuf, idBuf, count);
        if (count > ixBuf.length) {
          // Only grow the tail — re-run arcs starting from arcStart.
          ixBuf = Arrays.copyOf(ixBuf, count);
          idBuf = Arrays.copyOf(idBuf, count);
          count = collectArcIntersections(y, ixBuf, idBuf, arcStart);
        }
        buildRow(row, ixBuf, idBuf, count);
      }
    }

    /**
     * Collects [x, delta] pairs for a straight-edge crossing at {@code y} starting at
     * {@code offset} in the buffers. Returns the next-free index (which may exceed
     * {@code xBuf.length} if the buffer is too small — the caller will grow and re-run).
     */
    private int collectLineIntersections(double y, double[] xBuf, int[] dBuf, int offset) {
      int count = offset;
      for (int i = 0; i < edgeAx.length; i++) {
        double ay = edgeAy[i];
        double by = edgeBy[i];
        // The half-open Y test (one end inclusive, the other exclusive) makes a vertex shared by
        // two edges count exactly once on a scanline through it. It also skips horizontal edges,
        // since ay == by can never satisfy either clause, so the division below never sees by - ay
        // == 0.
        boolean crosses = (ay <= y && by > y) || (ay > y && by <= y);
        if (crosses) {
          // Writes only while there is room but always advances count. The caller can then compare
          // the returned count with the buffer length and re-run with a buffer of exactly that
          // size.
          if (count < xBuf.length) {
            double t = (y - ay) / (by - ay);
            xBuf[count] = edgeAx[i] + t * (edgeBx[i] - edgeAx[i]);
            // An upward edge (by > ay) adds +1 to the winding and a downward edge adds -1. These
            // signs, summed from the right in buildRow, give the winding number that
            // isFilledByWinding reads.
            dBuf[count] = by > ay ? 1 : -1;
          }
          count++;
        }
      }
      return count;
    }

    /** Collects [x, delta] pairs from arc pieces crossing {@code y} starting at {@code offset}. */
    private int collectArcIntersections(double y, double[] xBuf, int[] dBuf, int offset) {
      int count = offset;
      for (ArcMonoPiece p : arcPieces) {
        // Uses the same half-open rule as the straight edges, [ymin, ymax). Adjacent monotone
        // pieces of one arc share a split Y, and this keeps that shared Y from producing two
        // crossings.
        if (y < p.ymin() || y >= p.ymax()) {
          continue;
        }
        double dyc = y - p.cy();
        double rad = p.r() * p.r() - dyc * dyc;
        // Clamps tiny negative values, which arise when y sits at the circle's top or bottom, to a
        // zero offset so sqrt never sees a negative argument.
        double sqrtD = rad <= 0 ? 0 : Math.sqrt(rad);
        if (count < xBuf.length) {
          // side picks the right (+1) or left (-1) half of the circle. Each piece lies on one side
          // of the centre, so each scanline has exactly one crossing per piece.
          xBuf[count] = p.cx() + p.side() * sqrtD;
          dBuf[count] = p.delta();
        }
        count++;
      }
      return count;
    }

    /** One Y-monotone piece of a circular arc, lying on one side of the circle's centre. */
    private record ArcMonoPiece(double cx, double cy, double r, double ymin, double ymax, int side,
        int delta) {}

    /**
     * Splits each arc at its interior Y extremes so every resulting piece is
     * monotone in Y and lies on a single side of the circle's centre, which
     * gives each piece one crossing per scanline and a constant winding delta.
     */
    private static ArcMonoPiece[] buildArcPieces(Arc[] arcs, List<double[]> endpointY) {
      List<ArcMonoPiece> pieces = new ArrayList<>();
      for (int a = 0; a < arcs.length; a++) {
        Arc arc = arcs[a];
        double cx = arc.center().x();
        double cy = arc.center().y();
        double r = arc.radius();
        double sa = arc.startAngle();
        double sw = arc.sweepAngle();
        double[] ends = endpointY.get(a);

        // topY = cy + r and bottomY = cy - r are the y values of the circle at angles PI/2 and
        // 3*PI/2, where the arc turns around in Y.
        List<double[]> splits = monotoneSplits(sa, sw, ends[0], ends[1], cy + r, cy - r);
        for (int i = 1; i < splits.size(); i++) {
          double t0 = splits.get(i - 1)[0];
          double t1 = splits.get(i)[0];
          double y0 = splits.get(i - 1)[1];
          double y1 = splits.get(i)[1];
          // Drops pieces with no Y extent, such as a split landing on an endpoint with the same y.
          // With ymin == ymax the half-open filter could never match them, and they would carry a
          // meaningless delta.
          if (Math.abs(y1 - y0) <= 1e-12) {
            continue;
          }
          // The angle at the piece's midpoint decides its side. Endpoints can sit exactly at the
          // top or bottom, where cos is 0 and the side would be ambiguous.
          double midAngle = sa + sw * (t0 + t1) / 2.0;
          int side = Math.cos(midAngle) >= 0 ? +1 : -1;
          // The delta sign follows the direction of travel in Y, matching the straight-edge
          // convention of +1 upward and -1 downward.
          int delta = y1 > y0 ? +1 : -1;
          pieces.add(new ArcMonoPiece(cx, cy, r, Math.min(y0, y1), Math.max(y0, y1), side, delta));
        }
      }
      return pieces.toArray(new ArcMonoPiece[0]);
    }

    /**
     * Returns sorted {@code [t, y]} split points for one arc: t=0 (start
     * endpoint), interior angles where y'(t) = 0 (the circle's top and bottom,
     * when they fall strictly inside the arc's sweep), and t=1 (end endpoint).
     */
    private static List<double[]> monotoneSplits(
        double sa, double sw, double startY, double endY, double topY, double bottomY) {
      List<double[]> splits = new ArrayList<>();
      splits.add(new double[] {0, startY});
      splits.add(new double[] {1, endY});
      // Extremes of y where dy/dθ = 0: θ = PI/2 (top) and θ = 3*PI/2 (bottom).
      // Endpoints already emit their Ys, so only interior extremes need splits.
      addExtremeSplits(splits, Math.PI / 2, sa, sw, topY);
      addExtremeSplits(splits, 3 * Math.PI / 2, sa, sw, bottomY);
      // Sorting by t puts split points in path order so consecutive pairs form contiguous pieces.
      // With two extremes inside one sweep, for example a half-turn arc starting at 0, the order
      // would otherwise be wrong.
      splits.sort((p, q) -> Double.compare(p[0], q[0]));
      return splits;
    }

    /**
     * Adds a split at angle {@code extreme + 2*PI*k} for any k where the angle
     * lies strictly inside the normalised arc sweep [0, 1]. The eps bounds
     * drop t≈0 and t≈1 duplicates of the endpoint splits.
     */
    private static void addExtremeSplits(
        List<double[]> splits, double extreme, double sa, double sw, double y) {
      // k from -2 to 2 covers every 2*PI multiple of the extreme that can fall inside sweeps of
      // magnitude up to several turns, for start angles in a normal range. t is normalised by sw,
      // so negative sweeps also map into [0, 1].
      for (int k = -2; k <= 2; k++) {
        double t = (extreme + 2 * Math.PI * k - sa) / sw;
        // The open eps interval keeps a split that coincides with an endpoint from being added
        // twice. A duplicate would create a zero-height piece.
        if (t > 1e-9 && t < 0.999999999) {
          splits.add(new double[] {t, y});
        }
      }
    }

    /** Sorts the first {@code count} pairs of ixBuf/idBuf by x and stores the row. */
    private void buildRow(int row, double[] ixBuf, int[] idBuf, int count) {
      if (count == 0) {
        scanX[row] = new double[0];
        // An empty row still gets a one-element suffix {0}, so isInsideXy can read suffix[0] for
        // any px without a bounds check.
        scanSuffix[row] = new int[] {0};
        return;
      }
      // Copy to right-size buffers and sort by x via insertion sort.
      double[] xs = Arrays.copyOf(ixBuf, count);
      int[] deltas = Arrays.copyOf(idBuf, count);
      for (int i = 1; i < xs.length; i++) {
        double xKey = xs[i];
        int dKey = deltas[i];
        int j = i - 1;
        // Rows typically have few crossings, so insertion sort is used. The comparison is strict,
        // so equal x values keep their collection order, straight edges before arcs.
        while (j >= 0 && xs[j] > xKey) {
          xs[j + 1] = xs[j];
          deltas[j + 1] = deltas[j];
          j--;
        }
        xs[j + 1] = xKey;
        deltas[j + 1] = dKey;
      }
      // suffix[j] = sum of deltas for boundaries j..end. suffix[0] is the
      // whole-row sum; suffix[count] is 0. suffix[i] is the winding number of
      // the bin ending at xs[i].
      int[] suffix = new int[count + 1];
      for (int i = count - 1; i >= 0; i--) {
        suffix[i] = suffix[i + 1] + deltas[i];
      }
      scanX[row] = xs;
      scanSuffix[row] = suffix;
    }

    // ----- Volume interface -----

    @Override
    public int minX() { return cachedMinX; }
    @Override
    public int minY() { return cachedMinY; }
    @Override
    public int minZ() { return zMin; }
    @Override
    public int maxX() { return cachedMaxX; }
    @Override
    public int maxY() { return cachedMaxY; }
    @Override
    public int maxZ() { return zMax; }

    @Override
    public boolean contains(int x, int y, int z) {
      if (z < zMin || z > zMax) {
        return false;
      }
      if (isInsideXy(x, y)) {
        return true;
      }
      // Points within half a voxel of the boundary also count as inside.
      return minDistToEdge(x, y) < 0.5;
    }

    @Override
    public Containment test(
        int boxMinX, int boxMinY, int boxMinZ, int boxMaxX, int boxMaxY, int boxMaxZ) {
      // Z check: entirely above or below
      if (boxMaxZ < zMin || boxMinZ > zMax) {
        return Containment.OUTSIDE;
      }
      // XY check: bounding box overlap test
      if (boxMaxX < cachedMinX || boxMinX > cachedMaxX
          || boxMaxY < cachedMinY || boxMinY > cachedMaxY) {
        return Containment.OUTSIDE;
      }

      // Sample the four corners of the test box.
      boolean c00 = isInsideXy(boxMinX, boxMinY);
      boolean c10 = isInsideXy(boxMaxX, boxMinY);
      boolean c01 = isInsideXy(boxMinX, boxMaxY);
      boolean c11 = isInsideXy(boxMaxX, boxMaxY);
      boolean allInside = c00 && c10 && c01 && c11;
      boolean allOutside = !c00 && !c10 && !c01 && !c11;

      // Four outside corners do not prove the box is empty: an edge can pass through it, the
      // polygon can lie entirely within it, or a boundary voxel may sit within tolerance.
      if (allOutside) {
        // OUTSIDE only when no edge or arc enters the box and no corner lies
        // within the boundary tolerance.
        if (isOutsideBox(boxMinX, boxMinY, boxMaxX, boxMaxY)) {
          return Containment.OUTSIDE;
        }
        return Containment.PARTIAL;
      }

      // Inside when every corner is inside, no edge or arc enters the box and the Z extent fits.
      if (allInside && boxMinZ >= zMin && boxMaxZ <= zMax
          && !anyEdgeCrossesOrInsideBox(straightEdges, boxMinX, boxMinY, boxMaxX, boxMaxY)
          && !anyArcCrossesOrInsideBox(arcs, boxMinX, boxMinY, boxMaxX, boxMaxY)) {
        return Containment.INSIDE;
      }

      return Containment.PARTIAL;
    }

    private boolean isOutsideBox(int boxMinX, int boxMinY, int boxMaxX, int boxMaxY) {
      if (anyEdgeCrossesOrInsideBox(straightEdges, boxMinX, boxMinY, boxMaxX, boxMaxY)) {
        return false;
      }
      if (anyArcCrossesOrInsideBox(arcs, boxMinX, boxMinY, boxMaxX, boxMaxY)) {
        return false;
      }
      // Matches contains(): a corner within 0.5 of an edge counts as inside even though isInsideXy
      // rejected it.
      if (anyCornerOnBoundary(boxMinX, boxMinY, boxMaxX, boxMaxY)) {
        return false;
      }
      return true;
    }

    @Override
    public boolean xRange(int y, int z, int xMin, int xMax, int[] result) {
      if (z < zMin || z > zMax) {
        return false;
      }
      int row = y - cachedMinY;
      if (row < 0 || row >= scanX.length) {
        return false;
      }
      double[] xs = scanX[row];
      if (xs.length == 0) {
        return false;
      }
      int[] suffix = scanSuffix[row];

      // Only rows with exactly one filled run are answered.
      int[] range = findSingleFilledRange(suffix, xs);
      if (range.length == 0) {
        return false;
      }
      // The run is rounded inward to integer voxels lying strictly between the boundary crossings,
      // then clipped to the caller's [xMin, xMax].
      int lo = Math.max((int) Math.ceil(xs[range[0]]), xMin);
      int hi = Math.min((int) Math.floor(xs[range[1]]), xMax);
      if (lo > hi) {
        return false;
      }

      // Widen the run to the same half-voxel boundary tolerance that contains() uses.
      result[0] = widenToBoundary(lo, y, xMin, -1);
      result[1] = widenToBoundary(hi, y, xMax, +1);
      return true;
    }

    private static final int[] NO_RANGE = new int[0];

    /**
     * Returns {@code [enterBoundaryIndex, exitBoundaryIndex]} when the row has
     * exactly one filled region, or an empty array when it doesn't.
     */
    private int[] findSingleFilledRange(int[] suffix, double[] xs) {
      int enterIdx = -1;
      int exitIdx = -1;
      int transitions = 0;
      for (int i = 0; i <= xs.length; i++) {
        boolean filled = isFilledByWinding(suffix[i]);
        if (i == 0) {
          if (filled) {
            // Nonzero winding before the first boundary means the row's sums don't start from an
            // unfilled exterior, so no single run can be described.
            return NO_RANGE; // filled left of every boundary
          }
        } else {
          boolean prevFilled = isFilledByWinding(suffix[i - 1]);
          if (!prevFilled && filled) {
            enterIdx = i - 1;
            transitions++;
          } else if (prevFilled && !filled) {
            exitIdx = i - 1;
            transitions++;
          }
        }
      }
      // Anything other than exactly one enter and one exit, for example a row crossing two
      // separate islands or a hole, is declined. The caller then falls back to per-voxel
      // contains().
      if (transitions != 2 || enterIdx < 0 || exitIdx < 0) {
        return NO_RANGE;
      }
      return new int[] {enterIdx, exitIdx};
    }

    /**
     * Walks {@code x} outward in {@code direction} (-1 for left, +1 for right)
     * until either {@code boundary} is reached or a further step would exit the
     * ±0.5 voxel edge tolerance that {@link #contains} accepts.
     */
    private int widenToBoundary(int x, int y, int boundary, int direction) {
      int pos = x;
      while (pos != boundary) {
        int next = pos + direction;
        // The loop stops at the first voxel that fails the tolerance, so a gap in the tolerance
        // band ends the widening even if voxels further out would pass.
        if (!(minDistToEdge(next, y) < 0.5)) {
          break;
        }
        pos = next;
      }
      return pos;
    }

    /**
     * Scanline point-in-polygon test. At the query Y row, counts the
     * boundaries at or left of px (binary search) and applies the fill rule
     * to the winding of the boundaries right of px.
     */
    private boolean isInsideXy(double px, double py) {
      // The int cast truncates toward zero, so a fractional py picks the row at or below it for
      // non-negative values. A row outside the table is outside the polygon footprint.
      int row = (int) py - cachedMinY;
      if (row < 0 || row >= scanX.length) {
        return false;
      }
      double[] xs = scanX[row];
      int[] suffix = scanSuffix[row];
      // Find the number of boundaries with xs[k] <= px.
      int lo = 0, hi = xs.length;
      while (lo < hi) {
        int mid = (lo + hi) >>> 1;
        if (xs[mid] <= px) {
          lo = mid + 1;
        } else {
          hi = mid;
        }
      }
      // lo is the number of boundaries at or left of px. suffix[lo] is then the summed delta of
      // the boundaries strictly to the right, which is the winding at px.
      return isFilledByWinding(suffix[lo]);
    }

    private boolean isFilledByWinding(int winding) {
      return switch (fillRule) {
        // Each fill rule maps the winding number to filled or empty. EVEN_ODD tests the low bit,
        // so negative odd windings also count as filled.
        case FillRule.NON_ZERO -> winding != 0;
        case FillRule.EVEN_ODD -> (winding & 1) != 0;
        case FillRule.POSITIVE -> winding > 0;
        case FillRule.NEGATIVE -> winding < 0;
      };
    }

    /**
     * Nearest-edge distance: minimum over straight segments and arcs
     * registered in the grid cell containing {@code (px, py)}.
     */
    private double minDistToEdge(double px, double py) {
      int ci = edgeGrid.cellIndex(px, py);
      int s = edgeGrid.start[ci];
      int e = edgeGrid.start[ci + 1];
      // An empty cell means no primitive's padded bbox covers this point. MAX_VALUE then fails
      // every < 0.5 test.
      if (s == e) {
        return Double.MAX_VALUE;
      }
      Point p = new Point(px, py);
      double minDist = Double.MAX_VALUE;
      for (int k = s; k < e; k++) {
        int id = edgeGrid.prims[k];
        // Primitive ids share one range: ids below numStraight index straightEdges, and the rest
        // index arcs offset by numStraight. EdgeGrid.build must number primitives the same way.
        double d = id < numStraight
            ? straightEdges.get(id).distanceTo(p)
            : arcs[id - numStraight].distanceTo(p);
        if (d < minDist) {
          minDist = d;
        }
      }
      return minDist;
    }

    private boolean anyCornerOnBoundary(int bx0, int by0, int bx1, int by1) {
      return minDistToEdge(bx0, by0) < 0.5
          || minDistToEdge(bx1, by0) < 0.5
          || minDistToEdge(bx0, by1) < 0.5
          || minDistToEdge(bx1, by1) < 0.5;
    }

    /**
     * CSR spatial grid for nearest-edge queries. The cell size is chosen so
     * that the cell count roughly equals the primitive count.
     */
    private static final class EdgeGrid {
      private final int cellSize;
      private final int cols;
      private final int rows;
      private final int minX;
      private final int minY;
      /** Length {@code cols*rows+1}. {@code start[c]..start[c+1]-1} = ids in cell {@code c}. */
      private final int[] start;
      private final int[] prims;

      private EdgeGrid(
          int cellSize, int cols, int rows,
          int minX, int minY, int[] start, int[] prims) {
        this.cellSize = cellSize;
        this.cols = cols;
        this.rows = rows;
        this.minX = minX;
        this.minY = minY;
        this.start = start;
        this.prims = prims;
      }

      static EdgeGrid build(
          double[] ax, double[] ay, double[] bx, double[] by,
          Arc[] arcs,
          int minX, int minY, int maxX, int maxY) {
        int nSeg = ax.length;
        int nPrim = nSeg + arcs.length;
        int width = Math.max(1, maxX - minX + 1);
        int height = Math.max(1, maxY - minY + 1);
        // Cell count ~ primitive count → ~1 primitive/cell on average.
        int cellSize = Math.max(1,
            (int) Math.round(Math.sqrt((double) width * height / Math.max(1, nPrim))));
        int cols = (width + cellSize - 1) / cellSize;
        int rows = (height + cellSize - 1) / cellSize;
        int nCells = cols * rows;

        // Pre-compute each primitive's cell span once. The bbox is padded by
        // 0.5 to match the ±0.5 boundary tolerance; arcs use their full circle.
        int[] cc0 = new int[nPrim];
        int[] cc1 = new int[nPrim];
        int[] cr0 = new int[nPrim];
        int[] cr1 = new int[nPrim];
        for (int id = 0; id < nPrim; id++) {
          double x0, x1, y0, y1;
          if (id < nSeg) {
            x0 = Math.min(ax[id], bx[id]); x1 = Math.max(ax[id], bx[id]);
            y0 = Math.min(ay[id], by[id]); y1 = Math.max(ay[id], by[id]);
          } else {
            Arc a = arcs[id - nSeg];
            double cx = a.center().x(), cy = a.center().y(), r = a.radius();
            // Arcs are registered over their whole circle's bbox, which is a superset of the arc's
            // own extent. This may list an arc in extra cells but never misses one.
            x0 = cx - r; x1 = cx + r; y0 = cy - r; y1 = cy + r;
          }
          // Padding by 0.5 registers each primitive in every cell where a point could lie within
          // the 0.5 tolerance of it.
          cc0[id] = clampCell(x0 - 0.5, minX, cellSize, cols);
          cc1[id] = clampCell(x1 + 0.5, minX, cellSize, cols);
          cr0[id] = clampCell(y0 - 0.5, minY, cellSize, rows);
          cr1[id] = clampCell(y1 + 0.5, minY, cellSize, rows);
        }

        // Count primitives per cell (CSR pass 1).
        int[] start = new int[nCells + 1];
        for (int id = 0; id < nPrim; id++) {
          eachCell(cc0[id], cc1[id], cr0[id], cr1[id], cols,
              ci -> start[ci + 1]++);
        }
        // Prefix sum → start[c]..start[c+1] bounds for cell c.
        for (int i = 1; i <= nCells; i++) {
          start[i] += start[i - 1];
        }
        // Fill (CSR pass 2) using a running cursor that starts at start.
        int[] prims = new int[start[nCells]];
        // cursor starts as a copy of start, so each cell is filled from its own first slot. start
        // stays intact for lookups.
        int[] cursor = start.clone();
        for (int id = 0; id < nPrim; id++) {
          final int pid = id;
          eachCell(cc0[id], cc1[id], cr0[id], cr1[id], cols,
              ci -> prims[cursor[ci]++] = pid);
        }
        return new EdgeGrid(cellSize, cols, rows, minX, minY, start, prims);
      }

      private static void eachCell(
          int c0, int c1, int r0, int r1, int cols, IntConsumer sink) {
        for (int r = r0; r <= r1; r++) {
          int base = r * cols;
          for (int c = c0; c <= c1; c++) {
            sink.accept(base + c);
          }
        }
      }

      private static int clampCell(double coord, int origin, int cellSize, int n) {
        // floor before the subtraction keeps negative fractional coordinates in the correct cell,
        // because int division truncates toward zero.
        int v = (int) Math.floor(coord) - origin;
        // Coordinates left of or below the origin clamp to cell 0. Ones past the far edge clamp to
        // the last cell, so queries outside the footprint still hit a valid cell.
        int c = v < 0 ? 0 : v / cellSize;
        return c >= n ? n - 1 : c;
      }

      int cellIndex(double px, double py) {
        int c = clampCell(px, minX, cellSize, cols);
        int r = clampCell(py, minY, cellSize, rows);
        return r * cols + c;
      }
    }
  }

  // -----------------------------------------------------------------------
  // SweptVolume
  // -----------------------------------------------------------------------

  /**
   * Generic swept volume: any {@link ToolPath} (line, arc, …) combined with a
   * Z interpolation and a tapered tool-radius cross-section. Contains a voxel
   * iff some path point {@code P(t)} and bit height {@code h} satisfy
   * {@code (x - Px)² + (y - Py)² <= radiusSq(h) ∧ z = zStart + t·(zEnd - zStart) + h}
   * with {@code h ∈ [bitZMin, bitZMax]}.
   *
   * <p>Optional {@code cornerRadius} rounds the bit's bottom corner: for
   * {@code h < cornerRadius} the effective radius is
   * {@code r(h) + sqrt(cornerRadius² - (cornerRadius - h)²) - cornerRadius};
   * a negative result excludes the point. {@code cornerRadius == 0} is a square flat bottom.
   */
  private static final class SweptVolume implements Volume {
    private final ToolPath path;
    private final int zStart;
    private final int zEnd;
    private final int bitZMin;
    private final int bitZMax;
    private final double bottomR2;
    private final double topR2;
    private final int bitHeight;
    private final double cornerRadius;
    private final double bottomR;
    private final double topR;
    private final double maxR;
    private final double maxRSq;
    private final double minR;
    private final double minRSq;
    private final double invBitHeight;
    private final boolean uniformRadius;
    /** True for a ball end-mill: uniform radius with a corner radius equal to that radius. */
    private final boolean ballEndmill;
    private final int cachedMinX;
    private final int cachedMinY;
    private final int cachedMinZ;
    private final int cachedMaxX;
    private final int cachedMaxY;
    private final int cachedMaxZ;
    /** Scratch buffer for {@link #xRange} output — not thread-safe. */
    private final double[] xRangeBuf = new double[2];

    SweptVolume(
        ToolPath path,
        int zStart,
        int zEnd,
        int bitZMin,
        int bitZMax,
        double bottomR2,
        double topR2,
        double cornerRadius) {
      this.path = path;
      this.zStart = zStart;
      this.zEnd = zEnd;
      // Normalise so bitZMin <= bitZMax. When the caller provides an inverted
      // range (bitZMin > bitZMax), swap radii to match: the radius that belongs
      // to a Z boundary stays with that same boundary after normalisation.
      this.bitZMin = Math.min(bitZMin, bitZMax);
      this.bitZMax = Math.max(bitZMin, bitZMax);
      this.bitHeight = this.bitZMax - this.bitZMin;
      if (bitZMin <= bitZMax) {
        this.bottomR2 = bottomR2;
        this.topR2 = topR2;
      } else {
        this.bottomR2 = topR2;
        this.topR2 = bottomR2;
      }
      this.cornerRadius = cornerRadius;
      this.bottomR = Math.sqrt(this.bottomR2);
      this.topR = Math.sqrt(this.topR2);
      this.maxR = Math.max(bottomR, topR);
      this.maxRSq = maxR * maxR;
      // Smallest body radius, used by the INSIDE shortcut in test(). A corner
      // radius narrows the bottom end.
      double minBottom = cornerRadius > 0 ? Math.max(0.0, bottomR - cornerRadius) : bottomR;
      this.minR = Math.min(minBottom, topR);
      this.minRSq = minR * minR;
      this.invBitHeight = bitHeight > 0 ? 1.0 / bitHeight : 0;
      // uniformRadius is false whenever a corner radius exists, because the footprint then changes
      // with height near the bottom.
      this.uniformRadius = this.bottomR2 == this.topR2 && cornerRadius == 0;
      // Ball end-mill: uniform body radius whose corner arc equals that radius.
      this.ballEndmill = cornerRadius > 0
          && this.bottomR2 == this.topR2
          && Math.abs(cornerRadius - bottomR) < 1e-10;

      // The XY bounds pad the path extent by the largest bit radius, rounded up to whole voxels.
      int rCeil = (int) Math.ceil(maxR);
      this.cachedMinX = (int) Math.floor(path.pathMinX()) - rCeil;
      this.cachedMinY = (int) Math.floor(path.pathMinY()) - rCeil;
      // Z bounds take the lower path end plus the bit's bottom offset, and the upper path end plus
      // its top offset, for either direction of travel.
      this.cachedMinZ = Math.min(zStart, zEnd) + this.bitZMin;
      this.cachedMaxX = (int) Math.ceil(path.pathMaxX()) + rCeil;
      this.cachedMaxY = (int) Math.ceil(path.pathMaxY()) + rCeil;
      this.cachedMaxZ = Math.max(zStart, zEnd) + this.bitZMax;
    }

    @Override public int minX() { return cachedMinX; }
    @Override public int minY() { return cachedMinY; }
    @Override public int minZ() { return cachedMinZ; }
    @Override public int maxX() { return cachedMaxX; }
    @Override public int maxY() { return cachedMaxY; }
    @Override public int maxZ() { return cachedMaxZ; }

    @Override
    public boolean contains(int x, int y, int z) {
      // Constant Z: uniform-radius and ball end-mill bits are decided directly;
      // other bits fall through to the generic check over the full path.
      double tLo;
      double tHi;
      // With zStart == zEnd, t doesn't affect the height, so every path point is a candidate and
      // the fast path can use the nearest distance over the whole path.
      if (zStart == zEnd) {
        int result = containsConstantZ(x, y, z);
        if (result >= 0) {
          return result == 1;
        }
        tLo = 0;
        tHi = 1;
      } else {
        // Restrict t to the interval where the bit's Z range can reach z.
        double zDelta = zEnd - zStart;
        // From z = zStart + t*(zEnd - zStart) + h with h in [bitZMin, bitZMax]. tA is t at h =
        // bitZMax and tB is t at h = bitZMin. min/max handle descending paths, where zDelta < 0
        // swaps their order.
        double tA = ((double) z - bitZMax - zStart) / zDelta;
        double tB = ((double) z - bitZMin - zStart) / zDelta;
        // Clamping to [0, 1] keeps t on the path. Example: zStart 0, zEnd 10, bit [0, 2], z = 5
        // gives t in [0.3, 0.5].
        tLo = Math.max(0.0, Math.min(tA, tB));
        tHi = Math.min(1.0, Math.max(tA, tB));
        // If the interval is empty, no t on the path can produce this (x, y, z).
        if (tLo > tHi) {
          return false;
        }
      }
      // Check the path point nearest to (x, y) within the t interval.
      double tStar = path.nearestT(x, y, tLo, tHi);
      if (checkContainsAt(x, y, z, tStar)) {
        return true;
      }
      // For non-uniform bits also check the interval ends.
      if (uniformRadius) {
        return false;
      }
      if (checkContainsAt(x, y, z, tLo)) {
        return true;
      }
      return checkContainsAt(x, y, z, tHi);
    }

    /** Returns 1 if inside, 0 if outside, -1 if the fast path can't decide. */
    private int containsConstantZ(int x, int y, int z) {
      // With constant Z the bit occupies [zStart + bitZMin, zStart + bitZMax] everywhere along the
      // path.
      if (z < zStart + bitZMin || z > zStart + bitZMax) {
        return 0;
      }
      // Uniform radius: pure 2D disc test, independent of h.
      if (uniformRadius) {
        return path.nearestPointDistSq(x, y) <= bottomR2 ? 1 : 0;
      }
      // Ball end-mill: sphere test below the corner height, disc test above it.
      if (ballEndmill) {
        double distSqXy = path.nearestPointDistSq(x, y);
        double relH = z - zStart - bitZMin;
        if (relH < cornerRadius) {
          // Below the corner height a ball end mill's profile is a sphere of radius cornerRadius
          // centred cornerRadius above the bit bottom. dy is the vertical offset from that centre.
          double dy = cornerRadius - relH;
          return distSqXy + dy * dy <= bottomR2 ? 1 : 0;
        }
        return distSqXy <= bottomR2 ? 1 : 0;
      }
      return -1;
    }

    /** Containment check at a specific path parameter t. */
    private boolean checkContainsAt(int x, int y, int z, double t) {
      double px = path.positionX(t);
      double py = path.positionY(t);
      double ex = x - px;
      double ey = y - py;
      double distSq = ex * ex + ey * ey;
      double zt = zStart + t * (zEnd - zStart);
      double relH = z - zt - bitZMin;
      double r2 = radiusSqAt(relH);
      if (r2 < 0) {
        return false;
      }
      return distSq <= r2;
    }

    /**
     * Effective radius² of the bit's XY footprint at height {@code relH} above
     * {@code bitZMin}. Returns {@code -1} when {@code relH} lies outside
     * {@code [0, bitHeight]} or the bit has no footprint there.
     */
    private double radiusSqAt(double relH) {
      // Degenerate bit (bitZMin == bitZMax): the only valid height is 0.
      if (bitHeight == 0) {
        // A zero-height bit only exists at relH == 0. The exact comparison is enough because z and
        // zStart are integers when zStart == zEnd.
        return relH == 0.0 ? bottomR2 : -1.0;
      }
      double frac = relH * invBitHeight;
      // Heights outside [0, bitHeight] return -1, which callers treat as no footprint.
      if (frac < 0.0 || frac > 1.0) {
        return -1.0;
      }
      double r = bottomR + frac * (topR - bottomR);
      if (cornerRadius > 0.0 && relH < cornerRadius) {
        double dy = cornerRadius - relH;
        if (ballEndmill) {
          // Sphere cross-section at radius cornerRadius.
          return cornerRadius * cornerRadius - dy * dy;
        }
        // Corner arc blended into the body radius.
        double dx = Math.sqrt(cornerRadius * cornerRadius - dy * dy);
        // The corner arc replaces the outer cornerRadius of the body. Example: r 3, corner 1, relH
        // 0 gives dy 1, dx 0, so the effective radius is 3 - 1 + 0 = 2.
        r = r - cornerRadius + dx;
        if (r < 0) {
          return -1.0;
        }
      }
      return r * r;
    }

    @Override
    public Containment test(
        int boxMinX, int boxMinY, int boxMinZ, int boxMaxX, int boxMaxY, int boxMaxZ) {
      // Bbox outside check
      if (boxMaxZ < cachedMinZ || boxMinZ > cachedMaxZ) {
        return Containment.OUTSIDE;
      }
      // Z alone rules out every t on the path.
      if (outsideByTRange(boxMinZ, boxMaxZ)) {
        return Containment.OUTSIDE;
      }
      // XY distance: if the path is farther than maxR from the box, no voxel can be reached.
      double minDistSq = path.minDistSqToBox(boxMinX, boxMinY, boxMaxX, boxMaxY);
      if (minDistSq > maxRSq) {
        return Containment.OUTSIDE;
      }
      // Constant Z only: INSIDE when the box Z range lies within the volume and
      // every box corner is within the smallest body radius of the path.
      if (boxMinZ >= cachedMinZ && boxMaxZ <= cachedMaxZ
          && minRSq > 0 && zStart == zEnd) {
        double maxCornerDistSq = path.maxCornerDistSqToPath(boxMinX, boxMinY, boxMaxX, boxMaxY);
        if (maxCornerDistSq <= minRSq) {
          return Containment.INSIDE;
        }
      }
      return Containment.PARTIAL;
    }

    /**
     * Returns {@code true} when z-interp forces t outside {@code [0, 1]} for
     * every voxel in {@code [boxMinZ, boxMaxZ]} — the whole box is outside
     * the swept region by Z alone. Mirrors the t-range derivation in
     * {@link #contains}. Always {@code false} for {@code zStart == zEnd}.
     */
    private boolean outsideByTRange(int boxMinZ, int boxMaxZ) {
      if (zStart == zEnd) {
        return false;
      }
      double zDelta = zEnd - zStart;
      // For a whole box, the lowest z pairs with bitZMax and the highest with bitZMin. This gives
      // the widest t range any voxel in the box could need.
      double tA = ((double) boxMinZ - bitZMax - zStart) / zDelta;
      double tB = ((double) boxMaxZ - bitZMin - zStart) / zDelta;
      double tLo = Math.max(0.0, Math.min(tA, tB));
      double tHi = Math.min(1.0, Math.max(tA, tB));
      return tLo > tHi;
    }

    @Override
    public boolean xRange(int y, int z, int xMin, int xMax, int[] result) {
      // Only constant-Z sweeps are answered: the footprint at z is the path
      // widened by the bit radius at height h = z - zStart - bitZMin.
      if (zStart != zEnd) {
        // Only constant-Z sweeps are answered. For sloped paths the caller falls back to per-voxel
        // contains().
        return false;
      }
      // z is an int and zStart and bitZMin are ints, so relH is a whole number of voxels above the
      // bit bottom.
      double relH = z - zStart - bitZMin;
      double effectiveR2 = radiusSqAt(relH);
      if (effectiveR2 < 0) {
        return false; // voxel z is outside the bit's Z extent
      }
      if (!path.xRange(y, effectiveR2, xRangeBuf)) {
        return false;
      }
      // The path's real-valued run is rounded inward to integer voxels and clipped. An empty
      // result after clipping returns false.
      result[0] = Math.max((int) Math.ceil(xRangeBuf[0]), xMin);
      result[1] = Math.min((int) Math.floor(xRangeBuf[1]), xMax);
      return result[0] <= result[1];
    }
  }

  // -----------------------------------------------------------------------
  // Edge-crossing shared helpers (used by PolygonVolume, VGrooveVolume, RoundGrooveVolume)
  // -----------------------------------------------------------------------

  private static boolean anyEdgeCrossesOrInsideBox(
      List<Segment> edges, int boxMinX, int boxMinY, int boxMaxX, int boxMaxY) {
    Segment bottom = new Segment(new Point(boxMinX, boxMinY), new Point(boxMaxX, boxMinY));
    Segment top = new Segment(new Point(boxMinX, boxMaxY), new Point(boxMaxX, boxMaxY));
    Segment left = new Segment(new Point(boxMinX, boxMinY), new Point(boxMinX, boxMaxY));
    Segment right = new Segment(new Point(boxMaxX, boxMinY), new Point(boxMaxX, boxMaxY));

    for (Segment edge : edges) {
      double eMinX = Math.min(edge.start().x(), edge.end().x());
      double eMaxX = Math.max(edge.start().x(), edge.end().x());
      double eMinY = Math.min(edge.start().y(), edge.end().y());
      double eMaxY = Math.max(edge.start().y(), edge.end().y());
      // The bbox reject is a cheap filter before the segment intersection tests.
      if (eMaxX < boxMinX || eMinX > boxMaxX || eMaxY < boxMinY || eMinY > boxMaxY) {
        continue;
      }
      double sx = edge.start().x();
      double sy = edge.start().y();
      // An edge whose start lies in the box counts even if it touches no side. The end point is
      // covered as the start of the next edge in the loop.
      if (sx >= boxMinX && sx <= boxMaxX && sy >= boxMinY && sy <= boxMaxY) {
        return true;
      }
      // Edges that cross the box without either endpoint inside are found by intersecting with all
      // four sides.
      if (edge.intersects(bottom) || edge.intersects(top)
          || edge.intersects(left) || edge.intersects(right)) {
        return true;
      }
    }
    return false;
  }

  private static boolean anyArcCrossesOrInsideBox(
      Arc[] arcs, int boxMinX, int boxMinY, int boxMaxX, int boxMaxY) {
    for (Arc arc : arcs) {
      BoundingBox bb = arc.boundingBox();
      if (bb.maxX() < boxMinX || bb.minX() > boxMaxX
          || bb.maxY() < boxMinY || bb.minY() > boxMaxY) {
        continue;
      }
      Point s = arc.startPoint();
      if (s.x() >= boxMinX && s.x() <= boxMaxX && s.y() >= boxMinY && s.y() <= boxMaxY) {
        return true;
      }
      // Together with the start-point test, this covers an arc that starts inside the box or
      // crosses any of its sides.
      if (arcIntersectsHorizontal(arc, boxMinY, boxMinX, boxMaxX)
          || arcIntersectsHorizontal(arc, boxMaxY, boxMinX, boxMaxX)
          || arcIntersectsVertical(arc, boxMinX, boxMinY, boxMaxY)
          || arcIntersectsVertical(arc, boxMaxX, boxMinY, boxMaxY)) {
        return true;
      }
    }
    return false;
  }

  private static boolean arcIntersectsHorizontal(Arc arc, double y, double xMin, double xMax) {
    double cx = arc.center().x();
    double cy = arc.center().y();
    double r = arc.radius();
    double dy = y - cy;
    double discrim = r * r - dy * dy;
    if (discrim < 0) {
      return false;
    }
    double sqrtD = Math.sqrt(discrim);
    for (int c = 0; c < 2; c++) {
      double x = cx + (c == 0 ? sqrtD : -sqrtD);
      // The atan2 direction is checked against the arc's angular span, so a circle crossing
      // outside the arc's sweep is not counted.
      if (x >= xMin && x <= xMax && arc.containsAngle(Math.atan2(dy, x - cx))) {
        return true;
      }
    }
    return false;
  }

  private static boolean arcIntersectsVertical(Arc arc, double x, double yMin, double yMax) {
    double cx = arc.center().x();
    double cy = arc.center().y();
    double r = arc.radius();
    double dx = x - cx;
    double discrim = r * r - dx * dx;
    if (discrim < 0) {
      return false;
    }
    double sqrtD = Math.sqrt(discrim);
    for (int c = 0; c < 2; c++) {
      double y = cy + (c == 0 ? sqrtD : -sqrtD);
      if (y >= yMin && y <= yMax && arc.containsAngle(Math.atan2(y - cy, dx))) {
        return true;
      }
    }
    return false;
  }

  // -----------------------------------------------------------------------
  // VGrooveVolume
  // -----------------------------------------------------------------------

  /**
   * V-groove volume: a triangular channel extruded from polygon footprints.
   *
   * <p>Distance-from-edge is answered by an {@link EdgeDistanceIndex} over the
   * polygon's straight edges and arcs.
   *
   * <p>Containment decision: a voxel at (x, y, z) is inside iff it lies inside
   * the polygon and {@code z >= zTop - min(d(x,y) / tanHalfAngle, maxDepth)}, or
   * iff the voxel lies exactly on the top face and close to the polygon's boundary.
   *
   * <p>Bbox classification ({@link #test}) compares the bbox bottom against
   * the groove depth at the smallest corner distance shrunk by half the bbox
   * diagonal. If the bbox bottom is at or above that depth, every voxel in the
   * bbox is inside the groove → {@link Volume.Containment#INSIDE}.
   * Otherwise we conservatively return {@link Volume.Containment#PARTIAL} and
   * let {@link #contains} decide per voxel.
   */
  private static final class VGrooveVolume implements Volume {

    private final PolygonSet polygons;
    private final FillRule fillRule;
    private final int zTop;
    /** {@code tan(halfAngle)} — depth = perpDist / tanHalfAngle. */
    private final double tanHalfAngle;
    /** Maximum V-groove depth. {@link Double#MAX_VALUE} when unspecified. */
    private final double maxDepth;
    private final List<Segment> straightEdges;
    private final Arc[] arcs;
    private final EdgeDistanceIndex edgeIndex;
    /**
     * Cap on {@link EdgeDistanceIndex#nearestWithin} queries: at this distance
     * the groove depth has already saturated at {@link #maxDepth}.
     */
    private final double distCap;
    private final int cachedMinX;
    private final int cachedMinY;
    private final int cachedMinZ;
    private final int cachedMaxX;
    private final int cachedMaxY;

    VGrooveVolume(PolygonSet polygons, int zTop, double tanHalfAngle, double maxDepth,
        FillRule fillRule) {
      this.polygons = polygons;
      this.zTop = zTop;
      this.tanHalfAngle = tanHalfAngle;
      this.maxDepth = maxDepth;
      this.fillRule = fillRule;

      List<Segment> segs = new ArrayList<>();
      List<Arc> arcList = new ArrayList<>();
      for (Polygon poly : polygons.polygons()) {
        List<Point> verts = poly.vertices();
        int n = verts.size();
        for (int i = 0; i < n; i++) {
          Arc arc = poly.edgeToArc(i);
          if (arc != null) {
            arcList.add(arc);
          } else {
            segs.add(new Segment(verts.get(i), verts.get((i + 1) % n)));
          }
        }
      }
      this.straightEdges = segs;
      this.arcs = arcList.toArray(new Arc[0]);

      BoundingBox bb = polygons.bounds();
      this.cachedMinX = (int) Math.floor(bb.minX());
      this.cachedMinY = (int) Math.floor(bb.minY());
      this.cachedMaxX = (int) Math.ceil(bb.maxX());
      this.cachedMaxY = (int) Math.ceil(bb.maxY());

      // Estimate groove bottom Z from half the polygon's bbox diagonal as an
      // upper bound on the distance-from-edge, clamped by the max-depth budget.
      double bbW = bb.maxX() - bb.minX();
      double bbH = bb.maxY() - bb.minY();
      double maxPossibleDist = Math.sqrt(bbW * bbW + bbH * bbH) / 2.0;
      double maxPossibleDepth = Math.min(maxPossibleDist / tanHalfAngle, maxDepth);
      // The deepest point is assumed to lie no farther than half the bbox diagonal from an edge.
      // The depth is rounded up so the Z bounds always include it.
      this.cachedMinZ = zTop - (int) Math.ceil(maxPossibleDepth);

      // Nearest-edge index for distance-from-polygon-edge, including arcs.
      this.edgeIndex = EdgeDistanceIndex.build(
          segs, arcs, cachedMinX, cachedMinY, cachedMaxX, cachedMaxY);
      // Query cap: at maxDepth * tanHalfAngle the depth saturates; the 0.5
      // floor keeps the boundary tolerance check working.
      this.distCap = Math.max(0.5, maxDepth * tanHalfAngle);
    }

    @Override
    public int minX() { return cachedMinX; }

    @Override
    public int minY() { return cachedMinY; }

    @Override
    public int minZ() { return cachedMinZ; }

    @Override
    public int maxX() { return cachedMaxX; }

    @Override
    public int maxY() { return cachedMaxY; }

    @Override
    public int maxZ() { return zTop; }

    @Override
    public boolean contains(int x, int y, int z) {
      // cachedMinZ is an estimate of the deepest point, so Z outside [cachedMinZ, zTop] is
      // rejected before any distance query.
      if (z > zTop || z < cachedMinZ) {
        return false;
      }
      Point p = new Point(x, y);
      if (!polygons.isInside(p, fillRule)) {
        // Outside the polygon footprint: only voxels within 0.5 of the
        // boundary on the top slice count.
        return z == zTop && minDistToEdge(p) < 0.5;
      }
      // Inside the polygon — accept if z is at or above the groove's local
      // depth.
      double dist = minDistToEdge(p);
      // Example: dist 3, tanHalfAngle 1 (a 45 degree half-angle) gives depth 3, so voxels down to
      // zTop - 3 are inside, subject to maxDepth.
      double depth = Math.min(dist / tanHalfAngle, maxDepth);
      // Depth comes from the capped distance query. Once dist reaches distCap, the depth has
      // already reached maxDepth, so the cap does not change the result.
      return z >= zTop - depth;
    }

    @Override
    public Containment test(
        int boxMinX, int boxMinY, int boxMinZ, int boxMaxX, int boxMaxY, int boxMaxZ) {
      if (boxMinZ > zTop || boxMaxZ < cachedMinZ) {
        return Containment.OUTSIDE;
      }
      if (boxMaxX < cachedMinX || boxMinX > cachedMaxX
          || boxMaxY < cachedMinY || boxMinY > cachedMaxY) {
        return Containment.OUTSIDE;
      }

      Point c00 = new Point(boxMinX, boxMinY);
      Point c10 = new Point(boxMaxX, boxMinY);
      Point c01 = new Point(boxMinX, boxMaxY);
      Point c11 = new Point(boxMaxX, boxMaxY);

      boolean i00 = polygons.isInside(c00, fillRule);
      boolean i10 = polygons.isInside(c10, fillRule);
      boolean i01 = polygons.isInside(c01, fillRule);
      boolean i11 = polygons.isInside(c11, fillRule);

      boolean allOutside = !i00 && !i10 && !i01 && !i11;
      if (allOutside) {
        // Corners outside the footprint can still hide an edge or boundary voxels, so this defers
        // to the edge and tolerance checks.
        return testAllOutside(boxMinX, boxMinY, boxMaxX, boxMaxY, boxMaxZ, c00, c10, c01, c11);
      }

      // Bbox entirely above zTop → no voxel can be inside the groove.
      if (boxMinZ > zTop) {
        return Containment.OUTSIDE;
      }

      boolean allInside = i00 && i10 && i01 && i11;
      // The INSIDE shortcut is tried only when all corners are in the footprint and the box does
      // not rise above the top face.
      if (allInside && boxMaxZ <= zTop) {
        Containment inside =
            testInside(boxMinX, boxMinY, boxMinZ, boxMaxX, boxMaxY, c00, c10, c01, c11);
        if (inside != null) {
          return inside;
        }
      }
      return Containment.PARTIAL;
    }

    private Containment testAllOutside(int boxMinX, int boxMinY, int boxMaxX, int boxMaxY,
        int boxMaxZ, Point c00, Point c10, Point c01, Point c11) {
      // Edges may still pass through a box whose corners are all outside the
      // polygon footprint. If any edge enters the box we can't claim OUTSIDE.
      if (anyEdgeCrossesOrInsideBox(straightEdges, boxMinX, boxMinY, boxMaxX, boxMaxY)
          || anyArcCrossesOrInsideBox(arcs, boxMinX, boxMinY, boxMaxX, boxMaxY)) {
        return Containment.PARTIAL;
      }
      // 0.5 voxel tolerance matches contains()'s top-slice check.
      if (boxMaxZ >= zTop && anyCornerOnBoundary(c00, c10, c01, c11)) {
        return Containment.PARTIAL;
      }
      return Containment.OUTSIDE;
    }

    private Containment testInside(int boxMinX, int boxMinY, int boxMinZ, int boxMaxX, int boxMaxY,
        Point c00, Point c10, Point c01, Point c11) {
      // The corner closest to an edge gives the shallowest depth.
      double minCornerDist = Math.min(
          Math.min(minDistToEdge(c00), minDistToEdge(c10)),
          Math.min(minDistToEdge(c01), minDistToEdge(c11)));
      // Any point in the bbox can be up to half the diagonal closer to an
      // edge than the nearest corner.
      double halfDiag = Math.sqrt(
          ((double) (boxMaxX - boxMinX)) * (boxMaxX - boxMinX)
              + ((double) (boxMaxY - boxMinY)) * (boxMaxY - boxMinY)) / 2.0;
      double minBoxDist = minCornerDist - halfDiag;
      // A non-positive lower bound means some point in the box may touch an edge, where the depth
      // is 0, so INSIDE can't be claimed.
      if (minBoxDist > 0) {
        double minDepth = Math.min(minBoxDist / tanHalfAngle, maxDepth);
        if (boxMinZ >= zTop - minDepth) {
          return Containment.INSIDE;
        }
      }
      // null means undecided, and the caller falls back to PARTIAL.
      return null;
    }

    private double minDistToEdge(Point p) {
      return edgeIndex.nearestWithin(p.x(), p.y(), distCap);
    }

    private boolean anyCornerOnBoundary(Point c00, Point c10, Point c01, Point c11) {
      return minDistToEdge(c00) < 0.5
          || minDistToEdge(c10) < 0.5
          || minDistToEdge(c01) < 0.5
          || minDistToEdge(c11) < 0.5;
    }
  }

  // -----------------------------------------------------------------------
  // BallPocketVolume
  // -----------------------------------------------------------------------

  /**
   * Ball pocket volume: the region between {@code zBottom} and {@code zTop}
   * reached by a ball (optionally tapered) endmill over a polygon footprint.
   *
   * <p>Points inside the polygon have gap 0; outside, the gap is the distance
   * to the nearest edge. A voxel is inside iff its gap is at most
   * {@link #radiusAt(double)} of its height above {@code zBottom}:
   * <ul>
   * <li>{@code √(2·R·h − h²)} for {@code h ≤ R·(1 − sin(α))} (sphere cap)</li>
   * <li>{@code R·cos(α) + (h − h_sphere)·tan(α)} above that (tangent cone;
   *     for {@code α = 0} a vertical cylinder wall).</li>
   * </ul>
   *
   * <p>Bbox classification ({@link #test}) brackets the corner gaps by half the
   * box diagonal:
   * <ul>
   * <li>{@link Volume.Containment#OUTSIDE} — even the smallest gap exceeds the
   *     reach at the top of the box.</li>
   * <li>{@link Volume.Containment#INSIDE} — the largest gap is within the
   *     reach at the bottom of the box.</li>
   * <li>{@link Volume.Containment#PARTIAL} — otherwise;
   *     {@link #contains} will be queried per voxel.</li>
   * </ul>
   */
  private static final class BallPocketVolume implements Volume {

    private final PolygonSet polygons;
    private final FillRule fillRule;
    private final int zTop;
    private final int zBottom;
    private final double radius;
    /** {@code tan(α)} where {@code α} is the taper half-angle. */
    private final double tanAlpha;
    /** Height above the bottom plane of the sphere-to-tangent transition. */
    private final double hSphere;
    /** {@code R · cos(α)} — horizontal reach at the sphere-to-tangent transition. */
    private final double rTangent;
    /** Maximum horizontal reach, {@link #radiusAt(double)}{@code (zTop - zBottom)};
     *  also the cap on nearest-edge queries. */
    private final double gMax;
    private final EdgeDistanceIndex edgeIndex;
    private final int cachedMinX;
    private final int cachedMinY;
    private final int cachedMaxX;
    private final int cachedMaxY;

    BallPocketVolume(PolygonSet polygons, int zTop, int zBottom, double radius,
        double taperHalfAngle, FillRule fillRule) {
      if (radius <= 0) {
        throw new IllegalArgumentException("radius must be positive, got: " + radius);
      }
      if (taperHalfAngle < 0 || taperHalfAngle >= Math.PI / 2) {
        throw new IllegalArgumentException(
            "taperHalfAngle must be in [0, pi/2), got: " + taperHalfAngle);
      }
      this.polygons = polygons;
      this.fillRule = fillRule;
      // zTop and zBottom are reordered so callers may pass them in either order.
      this.zTop = Math.max(zTop, zBottom);
      this.zBottom = Math.min(zTop, zBottom);
      this.radius = radius;
      this.tanAlpha = Math.tan(taperHalfAngle);
      // Example: R 4, alpha 30 degrees gives hSphere 4*(1 - 0.5) = 2 and rTangent 4*0.866 = 3.46.
      // At h = 2 both formulas give sqrt(16 - 4) = 3.46, so the profile is continuous.
      this.hSphere = radius * (1.0 - Math.sin(taperHalfAngle));
      this.rTangent = radius * Math.cos(taperHalfAngle);

      List<Segment> segs = new ArrayList<>();
      List<Arc> arcList = new ArrayList<>();
      for (Polygon poly : polygons.polygons()) {
        List<Point> verts = poly.vertices();
        int n = verts.size();
        for (int i = 0; i < n; i++) {
          Arc arc = poly.edgeToArc(i);
          if (arc != null) {
            arcList.add(arc);
          } else {
            segs.add(new Segment(verts.get(i), verts.get((i + 1) % n)));
          }
        }
      }
      Arc[] arcArray = arcList.toArray(new Arc[0]);

      // A voxel more than gMax from every edge can't be inside, so padding the
      // polygon bbox by ⌈gMax⌉ covers every voxel that could be inside the pocket.
      this.gMax = radiusAt(this.zTop - this.zBottom);
      int gMaxCeil = (int) Math.ceil(gMax);
      BoundingBox bb = polygons.bounds();
      this.cachedMinX = (int) Math.floor(bb.minX()) - gMaxCeil;
      this.cachedMinY = (int) Math.floor(bb.minY()) - gMaxCeil;
      this.cachedMaxX = (int) Math.ceil(bb.maxX()) + gMaxCeil;
      this.cachedMaxY = (int) Math.ceil(bb.maxY()) + gMaxCeil;

      this.edgeIndex = EdgeDistanceIndex.build(
          segs, arcArray, cachedMinX, cachedMinY, cachedMaxX, cachedMaxY);
    }

    /**
     * Returns the horizontal reach of the pocket beyond the polygon edge at
     * height {@code h} above {@code zBottom}. {@code 0} when {@code h ≤ 0};
     * sphere cap up to the transition; tangent-cone wall above it.
     */
    private double radiusAt(double h) {
      if (h <= 0) {
        return 0;
      }
      if (h <= hSphere) {
        // Sphere cap: d² + (R - h)² = R², so d² = 2 R h - h².
        return Math.sqrt(2.0 * radius * h - h * h);
      }
      return rTangent + (h - hSphere) * tanAlpha;
    }

    @Override public int minX() { return cachedMinX; }
    @Override public int minY() { return cachedMinY; }
    @Override public int minZ() { return zBottom; }
    @Override public int maxX() { return cachedMaxX; }
    @Override public int maxY() { return cachedMaxY; }
    @Override public int maxZ() { return zTop; }

    @Override
    public boolean contains(int x, int y, int z) {
      // Z outside the pocket is rejected first, so radiusAt below is only evaluated for h in [0,
      // zTop - zBottom].
      if (z < zBottom || z > zTop) {
        return false;
      }
      double gap;
      if (polygons.isInside(new Point(x, y), fillRule)) {
        gap = 0.0;
      } else {
        gap = edgeIndex.nearestWithin(x, y, gMax);
        // nearestWithin is capped at gMax. A result above the cap means no edge lies within reach
        // at any height.
        if (gap > gMax) {
          return false;
        }
      }
      // Inside the footprint the gap is 0, so every Z in range above zBottom is accepted. At h = 0
      // the reach is 0, which accepts exactly the footprint.
      return gap <= radiusAt(z - zBottom);
    }

    @Override
    public Containment test(
        int boxMinX, int boxMinY, int boxMinZ, int boxMaxX, int boxMaxY, int boxMaxZ) {
      if (boxMinZ > zTop || boxMaxZ < zBottom) {
        return Containment.OUTSIDE;
      }
      if (boxMaxX < cachedMinX || boxMinX > cachedMaxX
          || boxMaxY < cachedMinY || boxMinY > cachedMaxY) {
        return Containment.OUTSIDE;
      }

      double halfDiag = Math.sqrt(
          ((double) (boxMaxX - boxMinX)) * (boxMaxX - boxMinX)
              + ((double) (boxMaxY - boxMinY)) * (boxMaxY - boxMinY)) / 2.0;

      // Per-corner gap: 0 inside the polygon, nearest-edge distance outside.
      // Half the diagonal brackets the gap of any voxel in the box.
      double g00 = cornerGap(boxMinX, boxMinY, gMax + halfDiag);
      double g10 = cornerGap(boxMaxX, boxMinY, gMax + halfDiag);
      double g01 = cornerGap(boxMinX, boxMaxY, gMax + halfDiag);
      double g11 = cornerGap(boxMaxX, boxMaxY, gMax + halfDiag);
      double minCornerGap = Math.min(Math.min(g00, g10), Math.min(g01, g11));
      double maxCornerGap = Math.max(Math.max(g00, g10), Math.max(g01, g11));

      // OUTSIDE: even the smallest possible gap exceeds the reach at the
      // top of the box.
      double rhoFavorable = radiusAt(Math.min(boxMaxZ, zTop) - zBottom);
      // The smallest corner gap minus halfDiag is a lower bound on any voxel's gap. Clamping at 0
      // reflects that a gap can't be negative.
      if (Math.max(0.0, minCornerGap - halfDiag) > rhoFavorable) {
        return Containment.OUTSIDE;
      }

      // INSIDE: the largest possible gap is within the reach at the bottom
      // of the box AND the box is entirely within [zBottom, zTop].
      if (boxMinZ >= zBottom && boxMaxZ <= zTop) {
        // Uses the reach at the box bottom, the smallest in the box. The largest corner gap plus
        // halfDiag is an upper bound on any voxel's gap.
        double rhoTight = radiusAt(boxMinZ - zBottom);
        if (maxCornerGap + halfDiag <= rhoTight) {
          return Containment.INSIDE;
        }
      }
      return Containment.PARTIAL;
    }

    /** Per-corner gap: 0 if inside the polygon, min edge distance otherwise. */
    private double cornerGap(int x, int y, double cap) {
      // Inside the polygon the gap is 0. This matches how contains() measures the gap.
      if (polygons.isInside(new Point(x, y), fillRule)) {
        return 0.0;
      }
      return edgeIndex.nearestWithin(x, y, cap);
    }
  }

  // -----------------------------------------------------------------------
  // RoundGrooveVolume
  // -----------------------------------------------------------------------

  /**
   * Round-groove volume: a groove inside the polygon footprint whose depth
   * below {@code zTop} depends on the distance {@code d} from the nearest
   * polygon edge, capped at {@code maxDepth}:
   * <ul>
   * <li>{@code R − √(R² − d²)} for {@code d ≤ R·cos(α)} (sphere cap),</li>
   * <li>{@code h_sphere + (d − R·cos(α)) / tan(α)} beyond that, with
   *     {@code h_sphere = R·(1 − sin(α))}; for {@code α = 0} the depth jumps
   *     to {@code maxDepth}.</li>
   * </ul>
   * Outside the polygon only top-slice voxels within 0.5 of the edge count.
   */
  private static final class RoundGrooveVolume implements Volume {

    private final PolygonSet polygons;
    private final FillRule fillRule;
    private final int zTop;
    private final double radius;
    private final double tanAlpha;
    /** Depth of the transition from sphere to tangent/cylinder zones. */
    private final double hSphere;
    /** Horizontal distance from polygon edge at the sphere/tangent transition. */
    private final double rTangent;
    private final double maxDepth;
    private final List<Segment> straightEdges;
    private final Arc[] arcs;
    private final EdgeDistanceIndex edgeIndex;
    /** Cap on nearest-edge query: horizontal distance at which the depth reaches maxDepth. */
    private final double distCap;
    private final int cachedMinX;
    private final int cachedMinY;
    private final int cachedMinZ;
    private final int cachedMaxX;
    private final int cachedMaxY;

    RoundGrooveVolume(
        PolygonSet polygons,
        int zTop,
        double radius,
        double taperHalfAngle,
        double maxDepth,
        FillRule fillRule) {
      if (radius <= 0) {
        throw new IllegalArgumentException("radius must be positive, got: " + radius);
      }
      if (taperHalfAngle < 0 || taperHalfAngle >= Math.PI / 2) {
        throw new IllegalArgumentException(
            "taperHalfAngle must be in [0, pi/2), got: " + taperHalfAngle);
      }
      if (maxDepth <= 0) {
        throw new IllegalArgumentException(
            "maxDepth must be positive, got: " + maxDepth);
      }
      this.polygons = polygons;
      this.fillRule = fillRule;
      this.zTop = zTop;
      this.radius = radius;
      this.tanAlpha = Math.tan(taperHalfAngle);
      // This matches BallPocketVolume's profile turned upside down: depth now grows with distance
      // d from the edge, instead of reach growing with height h.
      this.hSphere = radius * (1.0 - Math.sin(taperHalfAngle));
      this.rTangent = radius * Math.cos(taperHalfAngle);
      this.maxDepth = maxDepth;

      List<Segment> segs = new ArrayList<>();
      List<Arc> arcList = new ArrayList<>();
      for (Polygon poly : polygons.polygons()) {
        List<Point> verts = poly.vertices();
        int n = verts.size();
        for (int i = 0; i < n; i++) {
          Arc arc = poly.edgeToArc(i);
          if (arc != null) {
            arcList.add(arc);
          } else {
            segs.add(new Segment(verts.get(i), verts.get((i + 1) % n)));
          }
        }
      }
      this.straightEdges = segs;
      this.arcs = arcList.toArray(new Arc[0]);

      BoundingBox bb = polygons.bounds();
      this.cachedMinX = (int) Math.floor(bb.minX());
      this.cachedMinY = (int) Math.floor(bb.minY());
      this.cachedMaxX = (int) Math.ceil(bb.maxX());
      this.cachedMaxY = (int) Math.ceil(bb.maxY());
      // The groove never goes deeper than maxDepth.
      this.cachedMinZ = zTop - (int) Math.ceil(maxDepth);

      // Cap = horizontal distance at which the depth profile reaches maxDepth.
      double dSat = maxDepth <= hSphere
          ? Math.sqrt(2.0 * radius * maxDepth - maxDepth * maxDepth)
          : rTangent + (maxDepth - hSphere) * tanAlpha;
      // The 0.5 floor serves the same purpose as in VGrooveVolume: it keeps the top-slice boundary
      // tolerance reachable.
      this.distCap = Math.max(0.5, dSat);

      this.edgeIndex = EdgeDistanceIndex.build(
          segs, arcs, cachedMinX, cachedMinY, cachedMaxX, cachedMaxY);
    }

    /**
     * Groove depth below {@code zTop} at distance {@code d} from the nearest
     * polygon edge. Sphere cap inside the transition distance, tangent cone
     * outside, capped at {@code maxDepth}.
     */
    private double depthAt(double d) {
      if (d <= 0) {
        return 0;
      }
      double depth;
      if (d <= rTangent) {
        depth = radius - Math.sqrt(radius * radius - d * d);
      } else if (tanAlpha > 0) {
        depth = hSphere + (d - rTangent) / tanAlpha;
      } else {
        // Untapered: vertical wall beyond rTangent, so the depth is capped.
        depth = maxDepth;
      }
      // The cap applies to every branch. On the sphere branch it only matters when maxDepth <
      // hSphere.
      return Math.min(depth, maxDepth);
    }

    @Override public int minX() { return cachedMinX; }
    @Override public int minY() { return cachedMinY; }
    @Override public int minZ() { return cachedMinZ; }
    @Override public int maxX() { return cachedMaxX; }
    @Override public int maxY() { return cachedMaxY; }
    @Override public int maxZ() { return zTop; }

    @Override
    public boolean contains(int x, int y, int z) {
      if (z > zTop || z < cachedMinZ) {
        return false;
      }
      Point p = new Point(x, y);
      if (!polygons.isInside(p, fillRule)) {
        // Outside the polygon footprint — accept voxels within 0.5 of the
        // edge at the top slice (matches V-groove tolerance).
        return z == zTop && minDistToEdge(p) < 0.5;
      }
      // The distance query is capped at distCap. Any larger distance is already at maxDepth, so
      // the cap does not change the result.
      double d = minDistToEdge(p);
      double depth = depthAt(d);
      return z >= zTop - depth;
    }

    @Override
    public Containment test(
        int boxMinX, int boxMinY, int boxMinZ, int boxMaxX, int boxMaxY, int boxMaxZ) {
      if (boxMinZ > zTop || boxMaxZ < cachedMinZ) {
        return Containment.OUTSIDE;
      }
      if (boxMaxX < cachedMinX || boxMinX > cachedMaxX
          || boxMaxY < cachedMinY || boxMinY > cachedMaxY) {
        return Containment.OUTSIDE;
      }
      Point c00 = new Point(boxMinX, boxMinY);
      Point c10 = new Point(boxMaxX, boxMinY);
      Point c01 = new Point(boxMinX, boxMaxY);
      Point c11 = new Point(boxMaxX, boxMaxY);
      boolean i00 = polygons.isInside(c00, fillRule);
      boolean i10 = polygons.isInside(c10, fillRule);
      boolean i01 = polygons.isInside(c01, fillRule);
      boolean i11 = polygons.isInside(c11, fillRule);
      if (!i00 && !i10 && !i01 && !i11) {
        return testAllOutside(boxMinX, boxMinY, boxMaxX, boxMaxY, boxMaxZ, c00, c10, c01, c11);
      }
      boolean allInside = i00 && i10 && i01 && i11;
      if (allInside && boxMaxZ <= zTop) {
        Containment inside =
            testInside(boxMinX, boxMinY, boxMinZ, boxMaxX, boxMaxY, c00, c10, c01, c11);
        if (inside != null) {
          return inside;
        }
      }
      return Containment.PARTIAL;
    }

    private Containment testAllOutside(int boxMinX, int boxMinY, int boxMaxX, int boxMaxY,
        int boxMaxZ, Point c00, Point c10, Point c01, Point c11) {
      if (anyEdgeCrossesOrInsideBox(straightEdges, boxMinX, boxMinY, boxMaxX, boxMaxY)
          || anyArcCrossesOrInsideBox(arcs, boxMinX, boxMinY, boxMaxX, boxMaxY)) {
        return Containment.PARTIAL;
      }
      if (boxMaxZ >= zTop && anyCornerOnBoundary(c00, c10, c01, c11)) {
        return Containment.PARTIAL;
      }
      return Containment.OUTSIDE;
    }

    private Containment testInside(int boxMinX, int boxMinY, int boxMinZ, int boxMaxX, int boxMaxY,
        Point c00, Point c10, Point c01, Point c11) {
      double minCornerDist = Math.min(
          Math.min(minDistToEdge(c00), minDistToEdge(c10)),
          Math.min(minDistToEdge(c01), minDistToEdge(c11)));
      double halfDiag = Math.sqrt(
          ((double) (boxMaxX - boxMinX)) * (boxMaxX - boxMinX)
              + ((double) (boxMaxY - boxMinY)) * (boxMaxY - boxMinY)) / 2.0;
      double minBoxDist = minCornerDist - halfDiag;
      if (minBoxDist > 0) {
        // depthAt grows monotonically with distance, so the lower distance bound gives the
        // shallowest depth any voxel in the box can have.
        double minDepth = depthAt(minBoxDist);
        if (boxMinZ >= zTop - minDepth) {
          return Containment.INSIDE;
        }
      }
      return null;
    }

    private double minDistToEdge(Point p) {
      return edgeIndex.nearestWithin(p.x(), p.y(), distCap);
    }

    private boolean anyCornerOnBoundary(Point c00, Point c10, Point c01, Point c11) {
      return minDistToEdge(c00) < 0.5
          || minDistToEdge(c10) < 0.5
          || minDistToEdge(c01) < 0.5
          || minDistToEdge(c11) < 0.5;
    }
  }

  // -----------------------------------------------------------------------
  // UnionVolume
  // -----------------------------------------------------------------------

  private static final class UnionVolume implements Volume {

    private final Volume[] children;
    private final int minX;
    private final int minY;
    private final int minZ;
    private final int maxX;
    private final int maxY;
    private final int maxZ;

    UnionVolume(Volume[] children) {
      // The array is cloned so a caller that later changes its varargs array doesn't alter this
      // union's children.
      this.children = children.clone();
      int mnX = Integer.MAX_VALUE, mnY = Integer.MAX_VALUE, mnZ = Integer.MAX_VALUE;
      int mxX = Integer.MIN_VALUE, mxY = Integer.MIN_VALUE, mxZ = Integer.MIN_VALUE;
      for (Volume v : children) {
        mnX = min(mnX, v.minX());
        mnY = min(mnY, v.minY());
        mnZ = min(mnZ, v.minZ());
        mxX = max(mxX, v.maxX());
        mxY = max(mxY, v.maxY());
        mxZ = max(mxZ, v.maxZ());
      }
      this.minX = mnX;
      this.minY = mnY;
      this.minZ = mnZ;
      this.maxX = mxX;
      this.maxY = mxY;
      this.maxZ = mxZ;
    }

    @Override
    public int minX() {
      return minX;
    }

    @Override
    public int minY() {
      return minY;
    }

    @Override
    public int minZ() {
      return minZ;
    }

    @Override
    public int maxX() {
      return maxX;
    }

    @Override
    public int maxY() {
      return maxY;
    }

    @Override
    public int maxZ() {
      return maxZ;
    }

    @Override
    public boolean contains(int x, int y, int z) {
      for (Volume child : children) {
        if (child.contains(x, y, z)) {
          return true;
        }
      }
      return false;
    }

    @Override
    public Containment test(
        int boxMinX, int boxMinY, int boxMinZ, int boxMaxX, int boxMaxY, int boxMaxZ) {
      // Bounding box rejection
      if (boxMaxX < minX
          || boxMinX > maxX
          || boxMaxY < minY
          || boxMinY > maxY
          || boxMaxZ < minZ
          || boxMinZ > maxZ) {
        return Containment.OUTSIDE;
      }
      boolean allOutside = true;
      for (Volume child : children) {
        Containment c = child.test(boxMinX, boxMinY, boxMinZ, boxMaxX, boxMaxY, boxMaxZ);
        if (c == Containment.INSIDE) {
          // One child reporting INSIDE covers the whole box, so the remaining children are
          // skipped.
          return Containment.INSIDE;
        }
        if (c != Containment.OUTSIDE) {
          allOutside = false;
        }
      }
      // PARTIAL can result even if the children's pieces together cover the box, because coverage
      // is not combined across children.
      return allOutside ? Containment.OUTSIDE : Containment.PARTIAL;
    }
  }

  // -----------------------------------------------------------------------
  // ClippedVolume
  // -----------------------------------------------------------------------

  /**
   * Bounding-box intersection wrapper around an inner {@link Volume}, used by
   * {@link #intersection}. Containment is the AND of the bounding-box test and
   * the inner test:
   *
   * <ul>
   *   <li>{@link #contains(int, int, int)} returns true iff the point lies
   *       inside the clip bounds AND {@code inner.contains} agrees.</li>
   *   <li>{@link #test(int, int, int, int, int, int)} returns
   *       {@link Volume.Containment#OUTSIDE} when the box doesn't overlap
   *       the clip bounds; otherwise delegates to {@code inner.test},
   *       turning {@link Volume.Containment#INSIDE} into {@code PARTIAL} if
   *       the box extends outside the clip bounds.</li>
   *   <li>{@link #xRange} clamps the inner result to the clip bounds.</li>
   * </ul>
   */
  private static final class ClippedVolume implements Volume {

    private final Volume inner;
    private final int clipMinX;
    private final int clipMinY;
    private final int clipMinZ;
    private final int clipMaxX;
    private final int clipMaxY;
    private final int clipMaxZ;

    ClippedVolume(
        Volume inner,
        int clipMinX, int clipMinY, int clipMinZ,
        int clipMaxX, int clipMaxY, int clipMaxZ) {
      this.inner = inner;
      this.clipMinX = clipMinX;
      this.clipMinY = clipMinY;
      this.clipMinZ = clipMinZ;
      this.clipMaxX = clipMaxX;
      this.clipMaxY = clipMaxY;
      this.clipMaxZ = clipMaxZ;
    }

    /**
     * Bounds are the overlap of the inner bounds and the clip. If the two don't overlap, min
     * exceeds max.
     */
    @Override public int minX() { return max(inner.minX(), clipMinX); }
    @Override public int minY() { return max(inner.minY(), clipMinY); }
    @Override public int minZ() { return max(inner.minZ(), clipMinZ); }
    @Override public int maxX() { return min(inner.maxX(), clipMaxX); }
    @Override public int maxY() { return min(inner.maxY(), clipMaxY); }
    @Override public int maxZ() { return min(inner.maxZ(), clipMaxZ); }

    @Override
    public boolean contains(int x, int y, int z) {
      if (x < clipMinX || x > clipMaxX
          || y < clipMinY || y > clipMaxY
          || z < clipMinZ || z > clipMaxZ) {
        return false;
      }
      return inner.contains(x, y, z);
    }

    @Override
    public Containment test(
        int boxMinX, int boxMinY, int boxMinZ,
        int boxMaxX, int boxMaxY, int boxMaxZ) {
      // Bbox rejection: clip is a hard boundary
      if (boxMaxX < clipMinX || boxMinX > clipMaxX
          || boxMaxY < clipMinY || boxMinY > clipMaxY
          || boxMaxZ < clipMinZ || boxMinZ > clipMaxZ) {
        return Containment.OUTSIDE;
      }
      Containment innerCt = inner.test(boxMinX, boxMinY, boxMinZ, boxMaxX, boxMaxY, boxMaxZ);
      if (innerCt == Containment.OUTSIDE) {
        return Containment.OUTSIDE;
      }
      // Inner INSIDE only valid if the box is also entirely within the clip
      // bounds. Otherwise some part of the box lies outside the clip.
      if (innerCt == Containment.INSIDE
          && boxMinX >= clipMinX && boxMaxX <= clipMaxX
          && boxMinY >= clipMinY && boxMaxY <= clipMaxY
          && boxMinZ >= clipMinZ && boxMaxZ <= clipMaxZ) {
        return Containment.INSIDE;
      }
      return Containment.PARTIAL;
    }

    @Override
    public boolean xRange(int y, int z, int xMin, int xMax, int[] result) {
      if (y < clipMinY || y > clipMaxY || z < clipMinZ || z > clipMaxZ) {
        return false;
      }
      int clampedXMin = max(xMin, clipMinX);
      int clampedXMax = min(xMax, clipMaxX);
      if (clampedXMin > clampedXMax) {
        return false;
      }
      // The clamped limits are passed to the inner volume, so its result already lies within the
      // clip in X.
      if (!inner.xRange(y, z, clampedXMin, clampedXMax, result)) {
        return false;
      }
      // Clamp the inner result to the clip bounds on both sides
      result[0] = max(result[0], clipMinX);
      result[1] = min(result[1], clipMaxX);
      return result[0] <= result[1];
    }
  }
}
