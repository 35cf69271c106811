package ca.lanrazo.generative.mark.font;

import ca.lanrazo.polygon.Polygon;

import java.util.ArrayList;
import java.util.List;

/**
 * Groups filled polygons into filled areas by how deeply each contour is
 * nested inside the others, orienting outlines so that counters become holes.
 */
public final class FilledAreas {

  private FilledAreas() {
  }

  /**
   * Groups the contours into filled areas.
   *
   * @param filled contours in shape order
   * @return the areas, each started by a counter-clockwise top-level polygon
   *     where one encloses it, followed by the contours nested inside it
   */
  public static List<List<Polygon>> group(List<Polygon> filled) {
    int[] depth = nestingDepths(filled);
    List<List<Polygon>> groups = new ArrayList<>();
    // `groupOf[i]` is the group a top-level contour opens; nested contours join
    // the group of a top-level container.
    int[] groupOf = openOuterAreas(filled, depth, groups);
    // Every top-level contour must open its area before this runs, so groupOf already holds an
    // index for any container found here.
    addHolesAndIslands(filled, depth, groupOf, groups);
    return groups;
  }

  // How many other contours enclose each contour. A sample point, not the whole
  // contour, decides the nesting.
  private static int[] nestingDepths(List<Polygon> filled) {
    int n = filled.size();
    int[] depth = new int[n];
    for (int i = 0; i < n; i++) {
      for (int j = 0; j < n; j++) {
        // The scan is quadratic in the number of contours; empty input yields no areas.
        if (i != j && contains(filled.get(j), filled.get(i))) {
          depth[i]++;
        }
      }
    }
    return depth;
  }

  private static int[] openOuterAreas(List<Polygon> filled, int[] depth, List<List<Polygon>> groups) {
    int[] groupOf = new int[filled.size()];
    for (int i = 0; i < filled.size(); i++) {
      if (depth[i] != 0) {
        continue;
      }
      groupOf[i] = groups.size();
      List<Polygon> area = new ArrayList<>();
      area.add(filled.get(i).ensureCCW());
      groups.add(area);
    }
    return groupOf;
  }

  // Odd depths are holes (clockwise), even depths are islands
  // (counter-clockwise); contours without a top-level container open a new area.
  private static void addHolesAndIslands(List<Polygon> filled, int[] depth, int[] groupOf, List<List<Polygon>> groups) {
    for (int i = 0; i < filled.size(); i++) {
      if (depth[i] <= 0) {
        continue;
      }
      int root = topLevelContainer(filled, depth, i);
      // A nested contour can find no top-level container, since nesting is judged from one sample
      // point; it then opens an area of its own, which has no counter-clockwise outline first.
      List<Polygon> area = root >= 0 ? groups.get(groupOf[root]) : newArea(groups);
      // For an "O", the outer ring has depth 0 and the inner ring depth 1, giving one area [outer
      // CCW, inner CW]; a contour inside that counter has depth 2 and joins the same area as CCW.
      area.add(depth[i] % 2 == 0 ? filled.get(i).ensureCCW() : filled.get(i).ensureCW());
    }
  }

  // The first top-level contour enclosing contour `i`, or -1 if there is none.
  private static int topLevelContainer(List<Polygon> filled, int[] depth, int i) {
    for (int j = 0; j < filled.size(); j++) {
      if (j != i && depth[j] == 0 && contains(filled.get(j), filled.get(i))) {
        return j;
      }
    }
    return -1;
  }

  private static List<Polygon> newArea(List<List<Polygon>> groups) {
    List<Polygon> area = new ArrayList<>();
    groups.add(area);
    return area;
  }

  private static boolean contains(Polygon outer, Polygon inner) {
    // The inner contour's first vertex stands in for the whole contour.
    return outer.isInside(inner.vertex(0));
  }
}
