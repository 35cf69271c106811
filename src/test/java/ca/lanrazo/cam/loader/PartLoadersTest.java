/*
 * Checks each part loader against a small input: DXF, SVG, Gerber, Excellon and STEP files. Each
 * file comes either from a test resource under /cam or is written into the temporary directory.
 * Results are compared through bounds, which takes the extents of segment end points only, and
 * assertBounds, which compares them within EPS. One test also round-trips a loaded part through
 * the SVG exporter and parses the exported document back. The loaders' two-argument load takes a
 * flag that keeps the file's own position; without it, the DXF square is moved to the origin.
 */
package ca.lanrazo.cam.loader;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import ca.lanrazo.cam.geometry.ArcSegment;
import ca.lanrazo.cam.geometry.Part;
import ca.lanrazo.cam.geometry.Path;
import ca.lanrazo.cam.geometry.PathSegment;
import ca.lanrazo.cam.geometry.Point3D;
import ca.lanrazo.cam.loader.dxf.DXFPartLoader;
import ca.lanrazo.cam.loader.excellon.ExcellonLoader;
import ca.lanrazo.cam.loader.gerber.GerberPartLoader;
import ca.lanrazo.cam.loader.step.STEPPartLoader;
import ca.lanrazo.cam.loader.svg.SVGExporter;
import ca.lanrazo.cam.loader.svg.SVGPartLoader;
import ca.lanrazo.polygon.Point;
import ca.lanrazo.polygon.Polygon;
import ca.lanrazo.step.geometry.ExtrudedSolid;
import ca.lanrazo.step.geometry.Profile;
import ca.lanrazo.step.iso10303.StepWriter;
import ca.lanrazo.svg.SvgDocument;
import ca.lanrazo.svg.SvgDocumentLoader;

import java.io.StringWriter;
import java.nio.file.Files;
import java.util.List;
import java.util.Objects;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each part loader reads a small file of its format into closed/open paths in millimetres. */
class PartLoadersTest {

    /**
     * The tolerance in millimetres for every coordinate and length comparison.
     */
    private static final double EPS = 1e-3;

    @TempDir
    java.nio.file.Path tmp;

    /**
     * Throws a NullPointerException naming the resource when it is not on the test class path,
     * instead of failing later on a null URL.
     */
    private static java.nio.file.Path resource(String name) throws Exception {
        return java.nio.file.Path.of(Objects.requireNonNull(
                PartLoadersTest.class.getResource("/cam/" + name), name).toURI());
    }

    /** [minX, minY, maxX, maxY] over the segment end points of all paths. */
    private static double[] bounds(Part part) {
        // The box starts inverted, so the first end point sets all four values. A part with no
        // segments returns this inverted box unchanged.
        double[] b = {Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE};
        for (Path path : part.getPaths()) {
            for (PathSegment s : path.getSegments()) {
                // Only the two ends of a segment are counted, so an arc's bulge between its ends
                // does not widen the box.
                for (Point3D p : List.of(s.start(), s.end())) {
                    b[0] = Math.min(b[0], p.x());
                    b[1] = Math.min(b[1], p.y());
                    b[2] = Math.max(b[2], p.x());
                    b[3] = Math.max(b[3], p.y());
                }
            }
        }
        return b;
    }

    private static void assertBounds(double[] expected, Part part) {
        double[] actual = bounds(part);
        for (int i = 0; i < 4; i++) {
            // The bound's index in the message tells which of minX, minY, maxX or maxY differs.
            assertEquals(expected[i], actual[i], EPS, part.getName() + " bound " + i);
        }
    }

    @Test
    void dxfPolylineIsOneClosedPathMovedToTheOriginUnlessPositionIsKept() throws Exception {
        // With the keep-position flag the square stays at 10..30, and without it the same file
        // lands at 0..20.
        Part kept = new DXFPartLoader().load(resource("square20.dxf"), true);
        assertEquals(1, kept.getPaths().size());
        assertTrue(kept.getPaths().first().isClosed());
        assertBounds(new double[] {10, 10, 30, 30}, kept);
        assertBounds(new double[] {0, 0, 20, 20}, new DXFPartLoader().load(resource("square20.dxf")));
    }

    @Test
    void svgRectBecomesA20mmClosedPath() throws Exception {
        Part part = new SVGPartLoader().load(resource("square20.svg"));
        // The part takes its name from the file name without its extension.
        assertEquals("square20", part.getName());
        assertEquals(1, part.getPaths().size());
        assertTrue(part.getPaths().first().isClosed());
        double[] b = bounds(part);
        // Only the width and height are checked here, not where the square sits.
        assertEquals(20.0, b[2] - b[0], EPS);
        assertEquals(20.0, b[3] - b[1], EPS);
    }

    @Test
    void gerberRegionBecomesItsOutline() throws Exception {
        Part part = new GerberPartLoader().load(resource("pad.gbr"), true);
        assertFalse(part.getPaths().isEmpty());
        // Read with its position kept, the region's outline spans 10..30 in X and 10..20 in Y.
        assertBounds(new double[] {10, 10, 30, 20}, part);
    }

    /** A rotated macro polygon turns about the macro origin, as the other primitives do. */
    @Test
    void gerberMacroPolygonRotatesAboutTheMacroOrigin() throws Exception {
        java.nio.file.Path file = tmp.resolve("macro.gbr");
        // A square of diameter 2 centred at (5, 0), turned 90 degrees: its centre lands on (0, 5).
        Files.writeString(file, String.join("\n", "%FSLAX26Y26*%", "%MOMM*%", "%AMSQ*5,1,4,5,0,2,90*%",
                "%ADD10SQ*%", "D10*", "X0Y0D03*", "M02*", ""));
        // The vertices lie 1 from the centre (0, 5), so the end-point box is 1 either side of it
        // in each direction.
        assertBounds(new double[] {-1, 4, 1, 6}, new GerberPartLoader().load(file, true));
    }

    @Test
    void excellonHolesAreCirclesOfTheToolDiameterAtTheHitPositions() throws Exception {
        Part part = new ExcellonLoader().load(resource("holes.drl"));
        assertEquals(2, part.getPaths().size());
        for (Path hole : part.getPaths()) {
            assertTrue(hole.isClosed());
            // The diameter attribute is kept as the text "3", while the arc's radius is half of
            // it, 1.5.
            assertEquals("3", hole.getAttributes().get("diameter"));
            ArcSegment arc = (ArcSegment) hole.getSegments().get(0);
            assertEquals(1.5, arc.getRadius(), EPS);
            Point3D c = arc.getCenter();
            // Either hit position is accepted, because the test does not rely on the order of the
            // paths in the set.
            assertTrue(Math.hypot(c.x() - 10, c.y() - 10) < EPS || Math.hypot(c.x() - 40, c.y() - 20) < EPS,
                    "hole centre " + c);
        }
    }

    /** A loader used for a second file reads it as a fresh loader would. */
    @Test
    void excellonLoaderReusedForASecondFileStartsFresh() throws Exception {
        java.nio.file.Path inch = tmp.resolve("inch.drl");
        Files.writeString(inch, String.join("\n", "M48", "INCH", "T1C0.1", "%", "T1", "X1.0Y1.0", "M30", ""));
        java.nio.file.Path plain = tmp.resolve("plain.drl");
        Files.writeString(plain, String.join("\n", "M48", "T2C2.0", "%", "T2", "X10.0Y10.0", "M30", ""));
        ExcellonLoader loader = new ExcellonLoader();
        // The first result is discarded. Only the state this load could leave behind in the loader
        // matters.
        loader.load(inch);
        // The hole circle runs from its east to its west point and back: (11, 10) and (9, 10).
        assertBounds(new double[] {9, 10, 11, 10}, loader.load(plain));
    }

    /** A part away from the origin is exported inside the document, at the margin. */
    @Test
    void svgExportOfAPartAwayFromTheOriginStaysInTheDocument() throws Exception {
        Part part = new DXFPartLoader().load(resource("square20.dxf"), true);
        StringWriter out = new StringWriter();
        new SVGExporter().export(part, out);
        SvgDocument doc = new SvgDocumentLoader().parse(out.toString());
        double minX = Double.MAX_VALUE;
        double maxX = -Double.MAX_VALUE;
        for (Point p : doc.paths().get(0).geometry().vertices()) {
            minX = Math.min(minX, p.x());
            maxX = Math.max(maxX, p.x());
        }
        // The 20 mm square spans x 10..30; with the 5 mm margin the document is 30 mm wide.
        assertEquals(30.0, doc.widthMm(), EPS);
        // Exporting shifts the square by -5 (from its minimum of 10 to the 5 mm margin), so x 10
        // becomes 5 and 30 becomes 25.
        assertEquals(5.0, minX, EPS);
        assertEquals(25.0, maxX, EPS);
    }

    @Test
    void stepPlateGivesItsTopOutline() throws Exception {
        java.nio.file.Path file = tmp.resolve("plate.step");
        Polygon square = Polygon.rectangle(0, 0, 20, 20);
        // A 20 x 20 square extruded 6 high is written as STEP text, so the loader reads a real
        // solid rather than a stored resource.
        Files.writeString(file, StepWriter.write(ExtrudedSolid.upright(Profile.of(square), 6), "plate"));

        Part part = new STEPPartLoader().load(file);
        assertFalse(part.getPaths().isEmpty());
        assertTrue(part.getPaths().stream().allMatch(Path::isClosed));
        // The top outline keeps the profile's own coordinates, 0..20 on both axes.
        assertBounds(new double[] {0, 0, 20, 20}, part);
    }
}
