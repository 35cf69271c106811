/*
 * Evaluates a tensor-product B-spline surface and turns it into triangles. evaluate runs the de
 * Boor recurrence along v for each control row, then once along u over the points that produces.
 * tessellate samples evaluate over the valid parameter rectangle. findSpan gives deBoor the knot
 * interval that holds the parameter, and the control and knot lists are copied at construction.
 */
package ca.lanrazo.mesh;

import java.util.ArrayList;
import java.util.List;

public final class BSplineSurface {

    private final int uDegree;
    private final int vDegree;
    private final List<List<Vec3>> control;
    private final List<Double> uKnots;
    private final List<Double> vKnots;

    public BSplineSurface(int uDegree, int vDegree, List<List<Vec3>> control,
                          List<Double> uKnots, List<Double> vKnots) {
        this.uDegree = uDegree;
        this.vDegree = vDegree;
        // Each row is copied before the outer list, so both levels are unmodifiable copies, and a
        // null row or point makes List.copyOf throw.
        this.control = List.copyOf(
            control.stream().map(List::copyOf).toList());
        this.uKnots = List.copyOf(uKnots);
        this.vKnots = List.copyOf(vKnots);
    }

    public Vec3 evaluate(double u, double v) {
        // Rows run along u and their entries along v: row i evaluated at v becomes control point i
        // of a curve in u.
        List<Vec3> uCurve = new ArrayList<>(control.size());
        for (List<Vec3> row : control) {
            uCurve.add(deBoor(row, vDegree, vKnots, v));
        }
        return deBoor(uCurve, uDegree, uKnots, u);
    }

    public List<Tri3> tessellate(int nu, int nv) {
        if (nu < 1 || nv < 1) {
            throw new IllegalArgumentException("nu and nv must be >= 1");
        }
        // The valid domain runs from knots[degree] to knots[number of control points]; for degree
        // 2, four points and knots [0,0,0,0.5,1,1,1] it is 0 to 1. control needs at least one row,
        // since the first row's length sets the v range.
        double u0 = uKnots.get(uDegree);
        double u1 = uKnots.get(control.size());
        double v0 = vKnots.get(vDegree);
        double v1 = vKnots.get(control.get(0).size());
        Vec3[][] grid = new Vec3[nu + 1][nv + 1];
        for (int i = 0; i <= nu; i++) {
            for (int j = 0; j <= nv; j++) {
                grid[i][j] = evaluate(u0 + (u1 - u0) * i / nu,
                                      v0 + (v1 - v0) * j / nv);
            }
        }
        // Each grid cell gives two triangles sharing the diagonal from (i,j) to (i+1,j+1), so nu=2
        // and nv=3 yield 12 triangles.
        List<Tri3> tris = new ArrayList<>(nu * nv * 2);
        for (int i = 0; i < nu; i++) {
            for (int j = 0; j < nv; j++) {
                tris.add(new Tri3(grid[i][j], grid[i + 1][j], grid[i + 1][j + 1]));
                tris.add(new Tri3(grid[i][j], grid[i + 1][j + 1], grid[i][j + 1]));
            }
        }
        return tris;
    }

    /**
     * Copies the degree+1 control points that act on span k, then blends neighbours degree times
     * in place; it runs right to left so d[j-1] still holds the previous level, and d[degree] ends
     * as the curve point.
     */
    private static Vec3 deBoor(List<Vec3> ctrl, int degree, List<Double> knots, double t) {
        int k = findSpan(knots, degree, ctrl.size(), t);
        Vec3[] d = new Vec3[degree + 1];
        for (int j = 0; j <= degree; j++) {
            d[j] = ctrl.get(j + k - degree);
        }
        for (int r = 1; r <= degree; r++) {
            for (int j = degree; j >= r; j--) {
                double left = knots.get(j + k - degree);
                double right = knots.get(j + 1 + k - r);
                double denom = right - left;
                // Repeated knots give a zero-length interval; alpha 0 keeps the left point instead
                // of dividing by zero.
                double alpha = Math.abs(denom) < 1e-12 ? 0.0 : (t - left) / denom;
                d[j] = d[j - 1].scale(1.0 - alpha).add(d[j].scale(alpha));
            }
        }
        return d[degree];
    }

    /**
     * Returns k with knots[k] <= t < knots[k+1], clamped to degree..nCtrl-1, so t at or past the
     * end uses the last span and reaches the endpoint. For degree 2, four points, knots
     * [0,0,0,0.5,1,1,1] and t=0.25: lo=2, hi=4, mid=3; 0.25 < 0.5 gives hi=3, mid=2, and span 2
     * holds t.
     */
    private static int findSpan(List<Double> knots, int degree, int nCtrl, double t) {
        if (t >= knots.get(nCtrl)) return nCtrl - 1;
        if (t <= knots.get(degree)) return degree;
        int lo = degree;
        int hi = nCtrl;
        int mid = (lo + hi) / 2;
        while (t < knots.get(mid) || t >= knots.get(mid + 1)) {
            if (t < knots.get(mid)) {
                hi = mid;
            } else {
                lo = mid;
            }
            mid = (lo + hi) / 2;
        }
        return mid;
    }
}
